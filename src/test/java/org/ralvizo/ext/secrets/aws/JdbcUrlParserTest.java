/*
 * Checks how JdbcUrlParser reads a JDBC URL into engine, host, port, database and query
 * parameters. It checks the parser's case rules and duplicate tracking for parameters, and which
 * URLs it refuses with which message prefix.
 */
package org.ralvizo.ext.secrets.aws;

import org.ralvizo.ext.secrets.aws.JdbcUrlParser.Engine;
import org.ralvizo.ext.secrets.aws.JdbcUrlParser.ParsedUrl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JdbcUrlParserTest {

    @Test
    void engineHostPortAndDatabase() {
        // The aws-wrapper segment is skipped and the scheme's case is ignored. The port defaults
        // to 5432, and only the first path segment, "orders", is taken as the database.
        ParsedUrl pg = JdbcUrlParser.parse("jdbc:aws-wrapper:PostgreSQL://db.example.com/orders/extra");
        assertEquals(Engine.POSTGRESQL, pg.getEngine());
        assertEquals("db.example.com", pg.getHost());
        assertEquals(5432, pg.getPort());
        assertEquals("orders", pg.getDatabase());

        // An empty path after the slash gives a null database.
        ParsedUrl my = JdbcUrlParser.parse("jdbc:mysql://db.example.com:3307/");
        assertEquals(Engine.MYSQL, my.getEngine());
        assertEquals(3307, my.getPort());
        assertNull(my.getDatabase());
        // A MySQL URL without a port gets 3306.
        assertEquals(3306, JdbcUrlParser.parse("jdbc:mysql://h").getPort());
    }

    @Test
    void queryParametersKeepCaseDecodeAndTrackDuplicates() {
        // The empty field between "&&" is dropped and "flag" without "=" maps to "". %20 and +
        // both decode to spaces, and the later k=2 replaces k=1.
        ParsedUrl url = JdbcUrlParser.parse("jdbc:postgresql://h/db?sslmode=require&&flag&c=%20x+y&SSLMODE=disable&k=1&k=2");
        assertEquals("require", url.findQueryParam("sslmode"));
        assertEquals("disable", url.findQueryParam("SSLMODE"));
        // Lookup is exact in case, so a spelling that is not in the URL gives null.
        assertNull(url.findQueryParam("SslMode"));
        assertEquals("", url.findQueryParam("flag"));
        assertEquals(" x y", url.findQueryParam("c"));
        assertEquals("2", url.findQueryParam("k"));
        // Duplicate checks ignore case, so sslmode and SSLMODE count as two of SslMode. "c" occurs
        // once, so it is no duplicate.
        assertTrue(url.hasDuplicateParam("SslMode"));
        assertTrue(url.hasDuplicateParam("k"));
        assertFalse(url.hasDuplicateParam("c"));

        ParsedUrl misCased = JdbcUrlParser.parse("jdbc:mysql://h/db?sslmode=REQUIRED");
        // This answers the spelling the URL uses when it differs only in case, and null when the
        // spelling matches exactly.
        assertEquals("sslmode", misCased.findMisCasedParamName("sslMode"));
        assertNull(misCased.findMisCasedParamName("sslmode"));
        assertTrue(JdbcUrlParser.parse("jdbc:mysql://h/db").getQueryParams().isEmpty());
    }

    @Test
    void unsupportedUrlsAreRejected() {
        assertMessage("", "JDBC URL is required");
        assertMessage("postgresql://h/db", "Expected a JDBC URL starting with 'jdbc:'");
        assertMessage("jdbc:postgresql://[::1]:5432/db", "IPv6 host literals are not supported");
        // Brackets are refused anywhere in the URL, including the query.
        assertMessage("jdbc:postgresql://h/db?x=[1]", "IPv6 host literals are not supported");
        assertMessage("jdbc:postgresql://h/a b", "Could not parse JDBC URL");
        assertMessage("jdbc:oracle:thin:@h:1521/db", "Unsupported JDBC scheme for RDS IAM: 'oracle'");
        assertMessage("jdbc:postgresql:///db", "JDBC URL is missing a host");
        // A host containing an underscore is reported as missing, the same as an empty host.
        assertMessage("jdbc:postgresql://my_host/db", "JDBC URL is missing a host");
        assertMessage("jdbc:/db", "JDBC URL is missing a scheme");
    }

    private static void assertMessage(String url, String start) {
        String message = assertThrows(IllegalArgumentException.class, () -> JdbcUrlParser.parse(url)).getMessage();
        assertTrue(message.startsWith(start), message);
    }
}
