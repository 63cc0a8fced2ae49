/*
 * STAND-IN for Amazon DynamoDB, S3 and STS, for local runs and tests: not a real AWS service.
 * This file is DynamoDB's PartiQL part: ExecuteStatement and ExecuteTransaction for INSERT, UPDATE and DELETE.
 */
package com.ralvizo.stubs.aws;

import com.ralvizo.stubs.aws.DynamoStandIn.DynamoError;
import com.ralvizo.stubs.aws.DynamoStandIn.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * PartiQL writes, as DynamoDB runs them:
 * <pre>
 * INSERT INTO "t" VALUE {'k': 'v', 'n': 1, 'b': true, 'm': {...}, 'l': [...], 'x': ?}
 * UPDATE "t" SET a = 'x', b = ? [REMOVE c] WHERE k = 'v' [AND sk = 1] [AND other = ...]
 * DELETE FROM "t" WHERE k = 'v' [AND ...]
 * </pre>
 * Table and attribute names are "quoted" or bare; ? placeholders take the request's Parameters in order.
 * An INSERT of an existing key is refused; UPDATE and DELETE name the whole key, and their other
 * equalities are conditions; an UPDATE of a missing item fails its condition.
 */
final class Partiql {

    /** One parsed statement. */
    private static final class Statement {
        String verb;
        String table;
        ObjectNode item;
        final Map<String, JsonNode> set = new LinkedHashMap<>();
        final List<String> remove = new ArrayList<>();
        final Map<String, JsonNode> where = new LinkedHashMap<>();
    }

    private final DynamoStandIn dynamo;

    Partiql(DynamoStandIn dynamo) {
        this.dynamo = dynamo;
    }

    ObjectNode execute(JsonNode request) {
        Statement statement = parse(request.path("Statement").asText(), request.path("Parameters"));
        Table table = dynamo.table(statement.table);
        apply(statement, table, table.items);
        ObjectNode response = DynamoStandIn.NODES.objectNode();
        response.putArray("Items");
        return response;
    }

    /** Applies every statement or, when one of them fails, none, answering each one's cancellation reason. */
    ObjectNode executeTransaction(JsonNode request) {
        List<Statement> statements = new ArrayList<>();
        for (JsonNode transactStatement : request.path("TransactStatements")) {
            statements.add(parse(transactStatement.path("Statement").asText(), transactStatement.path("Parameters")));
        }
        Map<String, TreeMap<String, ObjectNode>> staged = new LinkedHashMap<>();
        Set<String> targets = new HashSet<>();
        for (Statement statement : statements) {
            Table table = dynamo.table(statement.table);
            staged.computeIfAbsent(statement.table, name -> new TreeMap<>(table.items));
            if (!targets.add(statement.table + '\u0001' + key(statement, table))) {
                throw DynamoStandIn.validation("Transaction request cannot include multiple operations on one item");
            }
        }
        ArrayNode reasons = DynamoStandIn.NODES.arrayNode();
        List<String> codes = new ArrayList<>();
        for (Statement statement : statements) {
            ObjectNode reason = reasons.addObject();
            try {
                apply(statement, dynamo.table(statement.table), staged.get(statement.table));
                reason.put("Code", "None");
            } catch (DynamoError e) {
                reason.put("Code", e.name.equals("ValidationException") ? "ValidationError" : e.name.replaceFirst("Exception$", ""));
                reason.put("Message", e.getMessage());
            }
            codes.add(reason.get("Code").asText());
        }
        if (codes.stream().anyMatch(code -> !code.equals("None"))) {
            throw new DynamoError("TransactionCanceledException",
                    "Transaction cancelled, please refer cancellation reasons for specific reasons " + codes, reasons);
        }
        staged.forEach((name, items) -> dynamo.table(name).items = items);
        return DynamoStandIn.NODES.objectNode();
    }

    /** The key of the item the statement writes. */
    private static String key(Statement statement, Table table) {
        if (statement.item != null) {
            return table.keyOf(statement.item, false);
        }
        ObjectNode key = DynamoStandIn.NODES.objectNode();
        for (String name : table.keyNames()) {
            if (!statement.where.containsKey(name)) {
                throw DynamoStandIn.validation("Where clause does not contain a mandatory equality on all key attributes");
            }
            key.set(name, statement.where.get(name));
        }
        return table.keyOf(key, true);
    }

    private static void apply(Statement statement, Table table, Map<String, ObjectNode> items) {
        String key = key(statement, table);
        ObjectNode current = items.get(key);
        if (statement.item != null) {
            if (current != null) {
                throw new DynamoError("DuplicateItemException", "Duplicate primary key exists in table");
            }
            items.put(key, statement.item);
            return;
        }
        DynamoError conditionFailed = new DynamoError("ConditionalCheckFailedException", "The conditional request failed");
        if (current == null) {
            if (statement.verb.equals("UPDATE") || statement.where.size() > table.keyNames().size()) {
                throw conditionFailed;
            }
            return;
        }
        for (Map.Entry<String, JsonNode> condition : statement.where.entrySet()) {
            if (!DynamoStandIn.canonical(condition.getValue()).equals(DynamoStandIn.canonical(current.get(condition.getKey())))) {
                throw conditionFailed;
            }
        }
        if (statement.verb.equals("DELETE")) {
            items.remove(key);
            return;
        }
        ObjectNode updated = current.deepCopy();
        statement.set.forEach((name, value) -> updated.set(table.notKey(name), value));
        statement.remove.forEach(name -> updated.remove(table.notKey(name)));
        items.put(key, updated);
    }

    private static Statement parse(String text, JsonNode parameters) {
        try {
            Tokens tokens = new Tokens(text, false);
            if (tokens.count("?") != parameters.size()) {
                throw DynamoStandIn.validation("Number of parameters in request and statement don't match.");
            }
            Iterator<JsonNode> values = parameters.elements();
            Statement statement = new Statement();
            statement.verb = tokens.next().toUpperCase(Locale.ROOT);
            switch (statement.verb) {
                case "INSERT":
                    tokens.expect("INTO");
                    statement.table = name(tokens);
                    tokens.expect("VALUE");
                    JsonNode item = value(tokens, values);
                    if (!item.has("M")) {
                        throw new IllegalArgumentException("VALUE must be a map");
                    }
                    statement.item = (ObjectNode) item.get("M");
                    break;
                case "UPDATE":
                    statement.table = name(tokens);
                    while (!tokens.accept("WHERE")) {
                        if (tokens.accept("SET")) {
                            do {
                                String name = name(tokens);
                                tokens.expect("=");
                                statement.set.put(name, value(tokens, values));
                            } while (tokens.accept(","));
                        } else if (tokens.accept("REMOVE")) {
                            do {
                                statement.remove.add(name(tokens));
                            } while (tokens.accept(","));
                        } else {
                            throw new IllegalArgumentException("unexpected token '" + tokens.peek() + "'");
                        }
                    }
                    where(tokens, values, statement);
                    break;
                case "DELETE":
                    tokens.expect("FROM");
                    statement.table = name(tokens);
                    tokens.expect("WHERE");
                    where(tokens, values, statement);
                    break;
                default:
                    throw new IllegalArgumentException(statement.verb + " is not served by this stand-in");
            }
            tokens.accept(";");
            if (!tokens.atEnd()) {
                throw new IllegalArgumentException("unexpected token '" + tokens.peek() + "'");
            }
            return statement;
        } catch (IllegalArgumentException e) {
            throw DynamoStandIn.validation("Statement wasn't well formed, can't be processed: " + e.getMessage());
        }
    }

    private static void where(Tokens tokens, Iterator<JsonNode> values, Statement statement) {
        do {
            String name = name(tokens);
            tokens.expect("=");
            statement.where.put(name, value(tokens, values));
        } while (tokens.accept("AND"));
    }

    /** A table or attribute name, "quoted" or bare. */
    private static String name(Tokens tokens) {
        String token = tokens.next();
        if (Tokens.isQuoted(token, '"')) {
            return Tokens.unquote(token);
        }
        if (!token.matches("[A-Za-z_][\\w.]*")) {
            throw new IllegalArgumentException("unexpected token '" + token + "'");
        }
        return token;
    }

    /** A literal (string, number, boolean, null, map or list) or a ? parameter, as an AttributeValue. */
    private static JsonNode value(Tokens tokens, Iterator<JsonNode> parameters) {
        String token = tokens.next();
        ObjectNode value = DynamoStandIn.NODES.objectNode();
        if (token.equals("?")) {
            return parameters.next();
        } else if (Tokens.isQuoted(token, '\'')) {
            value.put("S", Tokens.unquote(token));
        } else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            value.put("BOOL", Boolean.parseBoolean(token));
        } else if (token.equalsIgnoreCase("null")) {
            value.put("NULL", true);
        } else if (token.equals("-") || token.matches("\\d.*")) {
            String number = token.equals("-") ? "-" + tokens.next() : token;
            new BigDecimal(number);
            value.put("N", number);
        } else if (token.equals("{")) {
            ObjectNode map = value.putObject("M");
            if (!tokens.accept("}")) {
                do {
                    String key = tokens.next();
                    if (!Tokens.isQuoted(key, '\'') && !Tokens.isQuoted(key, '"')) {
                        throw new IllegalArgumentException("unexpected token '" + key + "'");
                    }
                    tokens.expect(":");
                    map.set(Tokens.unquote(key), value(tokens, parameters));
                } while (tokens.accept(","));
                tokens.expect("}");
            }
        } else if (token.equals("[")) {
            ArrayNode list = value.putArray("L");
            if (!tokens.accept("]")) {
                do {
                    list.add(value(tokens, parameters));
                } while (tokens.accept(","));
                tokens.expect("]");
            }
        } else {
            throw new IllegalArgumentException("unexpected token '" + token + "'");
        }
        return value;
    }
}
