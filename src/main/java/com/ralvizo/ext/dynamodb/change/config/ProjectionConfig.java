/*
 * Holds an index projection's type and its non-key attributes. load first runs normal
 * deserialization. If that yields no non-key attributes, it scans the raw nonKeyAttributes node
 * and adds an entry for every attributeName value found.
 */
package com.ralvizo.ext.dynamodb.change.config;

import java.util.List;

import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProjectionConfig extends AbstractDynamodbConfigSerializable {

    private String projectionType;
    private NonKeyAttributesConfig nonKeyAttributes = new NonKeyAttributesConfig();

    @Override
    public String getSerializedObjectName() {
        return "projection";
    }

    /**
     * Returns the wrapper's live list, so entries added during legacy recovery show up through
     * both getters.
     */
    public List<NonKeyAttributeConfig> getNonKeyAttributes() {
        return nonKeyAttributes.getNonKeyAttributes();
    }

    public NonKeyAttributesConfig getNonKeyAttributesConfig() {
        return nonKeyAttributes;
    }

    @Override
    public void load(ParsedNode parsedNode, ResourceAccessor resourceAccessor) throws ParsedNodeException {
        super.load(parsedNode, resourceAccessor);
        // Fallback for the legacy form where attributeName entries appear under nonKeyAttributes
        // without the nonKeyAttribute wrapper; every attributeName found below the
        // nonKeyAttributes node is collected so such changelogs keep working.
        if (nonKeyAttributes.getNonKeyAttributes().isEmpty()) {
            // Recovery runs only when the list is empty. A single parsed wrapped entry, even a
            // nameless one, disables it.
            for (ParsedNode nonKeyAttributesNode : parsedNode.getChildren()) {
                if ("nonKeyAttributes".equals(nonKeyAttributesNode.getName())) {
                    recoverLegacyAttributeNames(nonKeyAttributesNode);
                }
            }
        }
    }

    /**
     * Walks the subtree depth-first and matches attributeName nodes at any depth. Values are
     * converted with String.valueOf, so a numeric 5 becomes "5", and null values are skipped.
     */
    private void recoverLegacyAttributeNames(ParsedNode node) {
        if ("attributeName".equals(node.getName())
            && node.getValue() != null) {
            nonKeyAttributes.getNonKeyAttributes().add(new NonKeyAttributeConfig(String.valueOf(node.getValue())));
        }
        for (ParsedNode child : node.getChildren()) {
            recoverLegacyAttributeNames(child);
        }
    }
}
