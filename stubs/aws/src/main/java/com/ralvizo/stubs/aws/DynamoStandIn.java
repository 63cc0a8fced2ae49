/*
 * STAND-IN for Amazon DynamoDB, S3 and STS, for local runs and tests: not a real AWS service.
 * This file is the DynamoDB part: tables, indexes and items kept in memory, answered in DynamoDB's JSON shapes.
 */
package com.ralvizo.stubs.aws;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The DynamoDB operations the extension sends: table operations, item operations and PartiQL.
 * Every table and index is ACTIVE as soon as it is made.
 */
final class DynamoStandIn {

    static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final String ACCOUNT = "000000000000";

    /**
     * A DynamoDB error: its name (the part of __type after '#'), its message and, for a cancelled transaction,
     * the cancellation reasons.
     */
    static final class DynamoError extends RuntimeException {
        final String name;
        final ArrayNode reasons;

        DynamoError(String name, String message, ArrayNode reasons) {
            super(message);
            this.name = name;
            this.reasons = reasons;
        }

        DynamoError(String name, String message) {
            this(name, message, null);
        }
    }

    /** A table: its description as CreateTable and UpdateTable made it, its tags, and its items by key. */
    static final class Table {
        ObjectNode description;
        final ArrayNode tags;
        TreeMap<String, ObjectNode> items = new TreeMap<>();

        Table(ObjectNode description, ArrayNode tags) {
            this.description = description;
            this.tags = tags;
        }

        /** The hash key's name, then the range key's if there is one. */
        List<String> keyNames() {
            List<String> names = new ArrayList<>();
            for (String type : List.of("HASH", "RANGE")) {
                for (JsonNode element : description.path("KeySchema")) {
                    if (type.equals(element.path("KeyType").asText())) {
                        names.add(element.path("AttributeName").asText());
                    }
                }
            }
            return names;
        }

        /**
         * The item's key as a string, from its hash and range values.
         *
         * @param keyOnly true when the node is a Key parameter, which must hold the key attributes and no others
         */
        String keyOf(JsonNode node, boolean keyOnly) {
            StringBuilder key = new StringBuilder();
            for (String name : keyNames()) {
                JsonNode value = node.get(name);
                if (value == null) {
                    throw validation(keyOnly ? "The provided key element does not match the schema"
                            : "One or more parameter values were invalid: Missing the key " + name + " in the item");
                }
                String type = attributeType(name);
                if (!value.has(type)) {
                    throw validation("One or more parameter values were invalid: Type mismatch for key " + name
                            + " expected: " + type + " actual: " + (value.size() > 0 ? value.fieldNames().next() : ""));
                }
                key.append(canonical(value)).append('\u0000');
            }
            if (keyOnly && node.size() != keyNames().size()) {
                throw validation("The provided key element does not match the schema");
            }
            return key.toString();
        }

        ObjectNode keyAttributes(ObjectNode item) {
            ObjectNode key = NODES.objectNode();
            keyNames().forEach(name -> key.set(name, item.get(name)));
            return key;
        }

        /** The attribute, unless it is part of the key, which an update may not change. */
        String notKey(String attribute) {
            if (keyNames().contains(attribute)) {
                throw validation("One or more parameter values were invalid: Cannot update attribute " + attribute
                        + ". This attribute is part of the key");
            }
            return attribute;
        }

        private String attributeType(String name) {
            for (JsonNode definition : description.path("AttributeDefinitions")) {
                if (name.equals(definition.path("AttributeName").asText())) {
                    return definition.path("AttributeType").asText();
                }
            }
            return "S";
        }
    }

    private final TreeMap<String, Table> tables = new TreeMap<>();
    private final Partiql partiql = new Partiql(this);

    /**
     * Runs one operation.
     *
     * @param operation the part of X-Amz-Target after "DynamoDB_20120810."
     * @param region    the region the request was signed for, used in ARNs
     * @throws DynamoError the error DynamoDB would answer
     */
    synchronized ObjectNode handle(String operation, JsonNode request, String region) {
        try {
            switch (operation) {
                case "CreateTable":
                    return createTable(request, region);
                case "DescribeTable":
                    return object("Table", describe(table(request)));
                case "DeleteTable":
                    return deleteTable(request);
                case "ListTables":
                    return listTables(request);
                case "UpdateTable":
                    return updateTable(request);
                case "ListTagsOfResource":
                    return listTagsOfResource(request);
                case "GetItem":
                    return getItem(request);
                case "PutItem":
                    return putItem(request);
                case "UpdateItem":
                    return updateItem(request);
                case "DeleteItem":
                    return deleteItem(request);
                case "Scan":
                    return scan(request);
                case "ExecuteStatement":
                    return partiql.execute(request);
                case "ExecuteTransaction":
                    return partiql.executeTransaction(request);
                default:
                    throw new DynamoError("UnknownOperationException", "This stand-in does not serve " + operation);
            }
        } catch (IllegalArgumentException e) {
            throw validation(e.getMessage());
        }
    }

    static DynamoError validation(String message) {
        return new DynamoError("ValidationException", message);
    }

    /** A value in a form where equal DynamoDB values are equal strings (numbers compared by value); null for null. */
    static String canonical(JsonNode value) {
        if (value != null && value.has("N")) {
            return "N:" + new BigDecimal(value.get("N").asText()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }

    Table table(String name) {
        Table table = tables.get(name);
        if (table == null) {
            throw new DynamoError("ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        }
        return table;
    }

    private Table table(JsonNode request) {
        return table(request.path("TableName").asText());
    }

    private static ObjectNode object(String field, JsonNode value) {
        ObjectNode node = NODES.objectNode();
        node.set(field, value);
        return node;
    }

    /******************************************
     ************ Table operations ************
     *****************************************/

    private ObjectNode createTable(JsonNode request, String region) {
        String name = request.path("TableName").asText();
        if (tables.containsKey(name)) {
            throw new DynamoError("ResourceInUseException", "Table already exists: " + name);
        }
        String arn = "arn:aws:dynamodb:" + region + ":" + ACCOUNT + ":table/" + name;
        String billingMode = request.path("BillingMode").asText("PROVISIONED");
        boolean provisioned = billingMode.equals("PROVISIONED");
        ObjectNode table = NODES.objectNode();
        table.set("AttributeDefinitions", request.path("AttributeDefinitions").deepCopy());
        table.put("TableName", name);
        table.set("KeySchema", request.path("KeySchema").deepCopy());
        table.put("TableStatus", "ACTIVE");
        table.put("CreationDateTime", BigDecimal.valueOf(System.currentTimeMillis(), 3));
        table.set("ProvisionedThroughput", throughput(request.get("ProvisionedThroughput"), provisioned, null));
        table.put("TableArn", arn);
        table.put("TableId", UUID.randomUUID().toString());
        table.putObject("BillingModeSummary").put("BillingMode", billingMode);
        if (request.has("LocalSecondaryIndexes")) {
            ArrayNode indexes = table.putArray("LocalSecondaryIndexes");
            for (JsonNode index : request.get("LocalSecondaryIndexes")) {
                ObjectNode description = indexes.addObject();
                description.put("IndexName", index.path("IndexName").asText());
                description.set("KeySchema", index.path("KeySchema").deepCopy());
                description.set("Projection", index.path("Projection").deepCopy());
                description.put("IndexArn", arn + "/index/" + index.path("IndexName").asText());
            }
        }
        if (request.has("GlobalSecondaryIndexes")) {
            ArrayNode indexes = table.putArray("GlobalSecondaryIndexes");
            for (JsonNode index : request.get("GlobalSecondaryIndexes")) {
                indexes.add(globalIndex(index, provisioned, arn));
            }
        }
        JsonNode stream = request.path("StreamSpecification");
        if (stream.path("StreamEnabled").asBoolean()) {
            String label = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
            table.set("StreamSpecification", stream.deepCopy());
            table.put("LatestStreamLabel", label);
            table.put("LatestStreamArn", arn + "/stream/" + label);
        }
        JsonNode sse = request.path("SSESpecification");
        if (sse.path("Enabled").asBoolean()) {
            String key = sse.path("KMSMasterKeyId").asText(UUID.randomUUID().toString());
            ObjectNode description = table.putObject("SSEDescription");
            description.put("Status", "ENABLED");
            description.put("SSEType", sse.path("SSEType").asText("KMS"));
            description.put("KMSMasterKeyArn", key.startsWith("arn:") ? key : "arn:aws:kms:" + region + ":" + ACCOUNT + ":key/" + key);
        }
        table.putObject("TableClassSummary").put("TableClass", request.path("TableClass").asText("STANDARD"));
        table.put("DeletionProtectionEnabled", request.path("DeletionProtectionEnabled").asBoolean(false));
        Set<String> keyAttributes = keyAttributes(table);
        if (keyAttributes.size() != table.path("AttributeDefinitions").size()) {
            throw validation("One or more parameter values were invalid: Number of attributes in KeySchema does not exactly "
                    + "match number of attributes defined in AttributeDefinitions");
        }
        tables.put(name, new Table(table, request.has("Tags") ? (ArrayNode) request.get("Tags").deepCopy() : NODES.arrayNode()));
        return object("TableDescription", describe(tables.get(name)));
    }

    /** A global secondary index's description, ACTIVE, from its CreateTable or UpdateTable Create entry. */
    private static ObjectNode globalIndex(JsonNode index, boolean provisioned, String tableArn) {
        String name = index.path("IndexName").asText();
        ObjectNode description = NODES.objectNode();
        description.put("IndexName", name);
        description.set("KeySchema", index.path("KeySchema").deepCopy());
        description.set("Projection", index.path("Projection").deepCopy());
        description.put("IndexStatus", "ACTIVE");
        description.set("ProvisionedThroughput", throughput(index.get("ProvisionedThroughput"), provisioned, name));
        description.put("IndexArn", tableArn + "/index/" + name);
        return description;
    }

    /** A throughput description; the capacities are required in provisioned mode and refused on demand. */
    private static ObjectNode throughput(JsonNode requested, boolean provisioned, String indexName) {
        if (provisioned && (requested == null || !requested.has("ReadCapacityUnits") || !requested.has("WriteCapacityUnits"))) {
            throw validation("One or more parameter values were invalid: " + (indexName == null
                    ? "ReadCapacityUnits and WriteCapacityUnits must both be specified when BillingMode is PROVISIONED"
                    : "ProvisionedThroughput must be specified for index: " + indexName));
        }
        if (!provisioned && requested != null) {
            throw validation("One or more parameter values were invalid: " + (indexName == null
                    ? "Neither ReadCapacityUnits nor WriteCapacityUnits can be specified when BillingMode is PAY_PER_REQUEST"
                    : "ProvisionedThroughput should not be specified for index: " + indexName
                    + " when BillingMode is PAY_PER_REQUEST"));
        }
        ObjectNode throughput = NODES.objectNode();
        throughput.put("NumberOfDecreasesToday", 0);
        throughput.put("ReadCapacityUnits", requested == null ? 0 : requested.path("ReadCapacityUnits").asLong());
        throughput.put("WriteCapacityUnits", requested == null ? 0 : requested.path("WriteCapacityUnits").asLong());
        return throughput;
    }

    /** The attributes the table's and its indexes' key schemas name, each of which must be defined. */
    private static Set<String> keyAttributes(ObjectNode table) {
        Set<String> names = new LinkedHashSet<>();
        List<JsonNode> schemas = new ArrayList<>(List.of(table.path("KeySchema")));
        table.path("LocalSecondaryIndexes").forEach(index -> schemas.add(index.path("KeySchema")));
        table.path("GlobalSecondaryIndexes").forEach(index -> schemas.add(index.path("KeySchema")));
        schemas.forEach(schema -> schema.forEach(element -> names.add(element.path("AttributeName").asText())));
        List<String> defined = new ArrayList<>();
        table.path("AttributeDefinitions").forEach(definition -> defined.add(definition.path("AttributeName").asText()));
        if (!defined.containsAll(names)) {
            throw validation("One or more parameter values were invalid: Some index key attributes are not defined in "
                    + "AttributeDefinitions. Keys: " + names + ", AttributeDefinitions: " + defined);
        }
        return names;
    }

    /** The table's description with its item counts and sizes as they are now. */
    private static ObjectNode describe(Table table) {
        ObjectNode description = table.description.deepCopy();
        description.put("ItemCount", table.items.size());
        description.put("TableSizeBytes", table.items.values().stream().mapToLong(item -> item.toString().length()).sum());
        for (String indexes : List.of("LocalSecondaryIndexes", "GlobalSecondaryIndexes")) {
            for (JsonNode index : description.path(indexes)) {
                List<String> keys = new ArrayList<>();
                index.path("KeySchema").forEach(element -> keys.add(element.path("AttributeName").asText()));
                List<ObjectNode> indexed = table.items.values().stream()
                        .filter(item -> keys.stream().allMatch(item::has)).toList();
                ((ObjectNode) index).put("ItemCount", indexed.size());
                ((ObjectNode) index).put("IndexSizeBytes", indexed.stream().mapToLong(item -> item.toString().length()).sum());
            }
        }
        return description;
    }

    private ObjectNode deleteTable(JsonNode request) {
        Table table = table(request);
        if (table.description.path("DeletionProtectionEnabled").asBoolean()) {
            throw validation("Resource cannot be deleted as it is currently protected against deletion. "
                    + "Disable deletion protection first.");
        }
        tables.remove(table.description.path("TableName").asText());
        ObjectNode description = describe(table);
        description.put("TableStatus", "DELETING");
        return object("TableDescription", description);
    }

    private ObjectNode listTables(JsonNode request) {
        int limit = request.path("Limit").asInt(100);
        String start = request.path("ExclusiveStartTableName").asText(null);
        ArrayNode names = NODES.arrayNode();
        ObjectNode response = object("TableNames", names);
        for (String name : start == null ? tables.keySet() : tables.tailMap(start, false).keySet()) {
            if (names.size() == limit) {
                response.put("LastEvaluatedTableName", names.get(limit - 1).asText());
                break;
            }
            names.add(name);
        }
        return response;
    }

    /** Merges attribute definitions and creates, updates or deletes global secondary indexes. */
    private ObjectNode updateTable(JsonNode request) {
        Table table = table(request);
        ObjectNode description = table.description.deepCopy();
        boolean provisioned = description.path("BillingModeSummary").path("BillingMode").asText().equals("PROVISIONED");
        ArrayNode definitions = (ArrayNode) description.get("AttributeDefinitions");
        for (JsonNode definition : request.path("AttributeDefinitions")) {
            String name = definition.path("AttributeName").asText();
            definitions.removeIf(existing -> existing.path("AttributeName").asText().equals(name));
            definitions.add(definition.deepCopy());
        }
        ArrayNode indexes = description.has("GlobalSecondaryIndexes")
                ? (ArrayNode) description.get("GlobalSecondaryIndexes") : description.putArray("GlobalSecondaryIndexes");
        for (JsonNode update : request.path("GlobalSecondaryIndexUpdates")) {
            JsonNode action = update.has("Create") ? update.get("Create") : update.has("Update") ? update.get("Update") : update.get("Delete");
            String name = action.path("IndexName").asText();
            int position = -1;
            for (int i = 0; i < indexes.size(); i++) {
                position = name.equals(indexes.get(i).path("IndexName").asText()) ? i : position;
            }
            if (update.has("Create")) {
                if (position >= 0) {
                    throw validation("One or more parameter values were invalid: Index with name " + name + " already exists");
                }
                indexes.add(globalIndex(action, provisioned, description.path("TableArn").asText()));
                continue;
            }
            if (position < 0) {
                throw new DynamoError("ResourceNotFoundException", "Requested resource not found: Index: " + name + " not found");
            }
            if (update.has("Update")) {
                ((ObjectNode) indexes.get(position)).set("ProvisionedThroughput",
                        throughput(action.get("ProvisionedThroughput"), provisioned, name));
            } else {
                indexes.remove(position);
            }
        }
        if (indexes.isEmpty()) {
            description.remove("GlobalSecondaryIndexes");
        }
        Set<String> keyAttributes = keyAttributes(description);
        definitions.removeIf(definition -> !keyAttributes.contains(definition.path("AttributeName").asText()));
        table.description = description;
        return object("TableDescription", describe(table));
    }

    private ObjectNode listTagsOfResource(JsonNode request) {
        String arn = request.path("ResourceArn").asText();
        for (Table table : tables.values()) {
            if (arn.equals(table.description.path("TableArn").asText())) {
                return object("Tags", table.tags.deepCopy());
            }
        }
        throw new DynamoError("ResourceNotFoundException", "Requested resource not found: ResourceArn: " + arn + " not found");
    }

    /******************************************
     ************ Item operations *************
     *****************************************/

    private ObjectNode getItem(JsonNode request) {
        Table table = table(request);
        ObjectNode item = table.items.get(table.keyOf(request.path("Key"), true));
        return item == null ? NODES.objectNode() : object("Item", item.deepCopy());
    }

    private ObjectNode putItem(JsonNode request) {
        Table table = table(request);
        String key = table.keyOf(request.path("Item"), false);
        ObjectNode old = table.items.get(key);
        table.items.put(key, request.get("Item").deepCopy());
        return returnValues(request, old, null);
    }

    private ObjectNode updateItem(JsonNode request) {
        Table table = table(request);
        String key = table.keyOf(request.path("Key"), true);
        ObjectNode old = table.items.get(key);
        String condition = request.path("ConditionExpression").asText(null);
        if (condition != null && !expression("ConditionExpression", () -> new Expression(condition, request).holds(old))) {
            throw new DynamoError("ConditionalCheckFailedException", "The conditional request failed");
        }
        ObjectNode item = old != null ? old : (ObjectNode) request.get("Key");
        String update = request.path("UpdateExpression").asText(null);
        ObjectNode updated = update == null ? item.deepCopy()
                : expression("UpdateExpression", () -> new Expression(update, request).update(item, table));
        table.items.put(key, updated);
        return returnValues(request, old, updated);
    }

    private ObjectNode deleteItem(JsonNode request) {
        Table table = table(request);
        String key = table.keyOf(request.path("Key"), true);
        ObjectNode old = table.items.get(key);
        table.items.remove(key);
        return returnValues(request, old, null);
    }

    /** Items in key order, from after ExclusiveStartKey, at most Limit of them. */
    private ObjectNode scan(JsonNode request) {
        Table table = table(request);
        int limit = request.path("Limit").asInt(Integer.MAX_VALUE);
        Map<String, ObjectNode> items = request.has("ExclusiveStartKey")
                ? table.items.tailMap(table.keyOf(request.get("ExclusiveStartKey"), true), false) : table.items;
        ArrayNode found = NODES.arrayNode();
        ObjectNode response = NODES.objectNode();
        ObjectNode last = null;
        for (ObjectNode item : items.values()) {
            if (found.size() == limit) {
                response.set("LastEvaluatedKey", table.keyAttributes(last));
                break;
            }
            last = item;
            found.add(item.deepCopy());
        }
        response.set("Items", found);
        response.put("Count", found.size());
        response.put("ScannedCount", found.size());
        return response;
    }

    private static ObjectNode returnValues(JsonNode request, ObjectNode old, ObjectNode updated) {
        String returnValues = request.path("ReturnValues").asText("NONE");
        switch (returnValues) {
            case "NONE":
                return NODES.objectNode();
            case "ALL_OLD":
                return old == null ? NODES.objectNode() : object("Attributes", old.deepCopy());
            case "ALL_NEW":
                if (updated != null) {
                    return object("Attributes", updated.deepCopy());
                }
                // fall through: ALL_NEW only goes with UpdateItem
            default:
                throw validation("ReturnValues " + returnValues + " is not served by this stand-in for this operation");
        }
    }

    private static <T> T expression(String kind, Supplier<T> evaluation) {
        try {
            return evaluation.get();
        } catch (IllegalArgumentException e) {
            throw validation("Invalid " + kind + ": " + e.getMessage());
        }
    }

    /**
     * One update or condition expression, with the request's ExpressionAttributeNames and Values. Attribute
     * paths are top-level names; updates are SET name = operand and REMOVE name clauses, conditions are
     * attribute_not_exists(name) and operand = operand terms joined by OR.
     */
    private static final class Expression {
        private final Tokens tokens;
        private final JsonNode names;
        private final JsonNode values;

        Expression(String text, JsonNode request) {
            tokens = new Tokens(text, true);
            names = request.path("ExpressionAttributeNames");
            values = request.path("ExpressionAttributeValues");
        }

        /** The item after the update; operands read the item as it was. */
        ObjectNode update(ObjectNode item, Table table) {
            ObjectNode updated = item.deepCopy();
            while (!tokens.atEnd()) {
                if (tokens.accept("SET")) {
                    do {
                        String name = table.notKey(name());
                        tokens.expect("=");
                        JsonNode value = operand(item);
                        if (value == null) {
                            throw validation("The provided expression refers to an attribute that does not exist in the item");
                        }
                        updated.set(name, value.deepCopy());
                    } while (tokens.accept(","));
                } else if (tokens.accept("REMOVE")) {
                    do {
                        updated.remove(table.notKey(name()));
                    } while (tokens.accept(","));
                } else {
                    throw new IllegalArgumentException("Syntax error; token: \"" + tokens.peek() + "\"");
                }
            }
            return updated;
        }

        /** Whether the item (null when there is none) meets the condition. */
        boolean holds(ObjectNode item) {
            ObjectNode current = item == null ? NODES.objectNode() : item;
            boolean any = false;
            do {
                any |= term(current);
            } while (tokens.accept("OR"));
            if (!tokens.atEnd()) {
                throw new IllegalArgumentException("Syntax error; token: \"" + tokens.peek() + "\"");
            }
            return any;
        }

        private boolean term(ObjectNode item) {
            if (tokens.accept("attribute_not_exists")) {
                tokens.expect("(");
                boolean exists = item.has(name());
                tokens.expect(")");
                return !exists;
            }
            JsonNode left = operand(item);
            tokens.expect("=");
            String right = canonical(operand(item));
            return left != null && canonical(left).equals(right);
        }

        /** A :value, or the item's value of an attribute (null when it has none). */
        private JsonNode operand(ObjectNode item) {
            if (tokens.peek().startsWith(":")) {
                String placeholder = tokens.next();
                JsonNode value = values.get(placeholder);
                if (value == null) {
                    throw validation("An expression attribute value used in expression is not defined; attribute value: "
                            + placeholder);
                }
                return value;
            }
            return item.get(name());
        }

        /** An attribute name, written plainly or as a #name. */
        private String name() {
            String token = tokens.next();
            if (token.startsWith("#")) {
                JsonNode name = names.get(token);
                if (name == null) {
                    throw validation("An expression attribute name used in the document path is not defined; attribute name: "
                            + token);
                }
                return name.asText();
            }
            if (!token.matches("[A-Za-z_]\\w*") || tokens.peek().equals("[")) {
                throw new IllegalArgumentException("unsupported attribute path at \"" + token + "\"");
            }
            return token;
        }
    }
}
