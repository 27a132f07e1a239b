/*
 * Replacement written for this project: stands in for the author's IFC toolkit, which is not
 * available. A reader of STEP Part 21 (ISO 10303-21) files that hands every header entry, instance,
 * primitive and enumeration to a StepFactory. References to instances not read yet are kept as
 * null and filled through setNthAttribute once the instance is created.
 */
package com.renlerex.ifc.compiler;

import com.renlerex.ifc.express.EXPRESS_Attribute_Vector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class StepPFCompiler {

    private final Reader reader;
    private final StepFactory factory;
    private int line = 1;
    /** A character read ahead and given back, or -2 for none. */
    private int next = -2;
    /** Kind of the current token: K keyword, # reference, I integer, R real, S string, E
     * enumeration, B binary, 0 end of file, or the punctuation character itself. */
    private char type;
    private String text;

    private final HashMap<Integer, Object> instances = new HashMap<Integer, Object>();
    private final HashMap<Integer, String> names = new HashMap<Integer, String>();
    /** Places waiting for an instance: {holder, index, referred id, line}. */
    private final HashMap<Integer, List<Object[]>> pending = new HashMap<Integer, List<Object[]>>();
    private List<Object[]> unresolved;

    private StepPFCompiler(final Reader reader, final StepFactory factory) {
        this.reader = reader;
        this.factory = factory;
    }

    public static void parseStepFile(final InputStream in, final StepFactory factory, final boolean verbose)
            throws Exception {
        final StepPFCompiler compiler = new StepPFCompiler(
                new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), factory);
        compiler.parse();
        if (verbose)
            System.out.println(compiler.instances.size() + " instances in " + compiler.line + " lines");
    }

    private void parse() throws Exception {
        expectKeyword("ISO-10303-21");
        expect(';');
        expectKeyword("HEADER");
        expect(';');
        final LinkedHashMap<String, Object> headers = new LinkedHashMap<String, Object>();
        nextToken();
        while (type == 'K' && !text.equals("ENDSEC")) {
            final String name = text;
            expect('(');
            final List<Object> params = readList(true, null, null);
            expect(';');
            headers.put(name, factory.createObject(null, name, (Object) params));
            nextToken();
        }
        check('K', "ENDSEC");
        expect(';');
        factory.setHeaderEntities(headers);

        expectKeyword("DATA");
        expect(';');
        nextToken();
        while (type == '#') {
            readInstance(Integer.valueOf(text));
            nextToken();
        }
        check('K', "ENDSEC");
        expect(';');
        expectKeyword("END-ISO-10303-21");
        expect(';');
        for (final List<Object[]> places : pending.values()) {
            final Object[] place = places.get(0);
            throw error((Integer) place[3], "#" + place[2] + " is referenced but not defined");
        }
        factory.setEntityNames(names);
    }

    private void readInstance(final Integer id) throws Exception {
        if (instances.containsKey(id))
            throw error(line, "#" + id + " is defined twice");
        expect('=');
        nextToken();
        check('K', null);
        final String name = text;
        expect('(');
        unresolved = new ArrayList<Object[]>();
        final List<Object> data = readList(false, factory.getExpressEntity(name).getAttributes(), null);
        expect(';');

        final Object object = factory.createObject(id, name, data);
        instances.put(id, object);
        names.put(id, name);
        for (final Object[] place : unresolved) {
            if (place[0] == null)
                place[0] = object;
            pending.computeIfAbsent((Integer) place[2], k -> new ArrayList<Object[]>()).add(place);
        }
        final List<Object[]> places = pending.remove(id);
        if (places != null) {
            final Class<?> cl = factory.getStepClass(name);
            for (final Object[] place : places)
                factory.setNthAttribute(place[0], (Integer) place[1], cl, object);
        }
        factory.addInstance(object);
    }

    /**
     * Reads the values up to the closing parenthesis; the opening one is already read. Header
     * values are kept as written, with nested lists and $ as null. Top-level data parameters take
     * their types from attributes; a nested list has none and passes on the type of the attribute
     * that holds it.
     */
    private List<Object> readList(final boolean header, final EXPRESS_Attribute_Vector attributes,
            final String attributeType) throws Exception {
        final List<Object> list = new ArrayList<Object>();
        nextToken();
        while (type != ')') {
            if (!list.isEmpty()) {
                check(',', null);
                nextToken();
            }
            final int index = list.size();
            if (header)
                list.add(type == '(' ? readList(true, null, null) : type == '$' ? null : readRaw());
            else if (attributes == null)
                list.add(readValue(attributeType, list, index));
            else
                list.add(readValue(attributes.getNthAttribute(index).getAttributeType(), null, index));
            nextToken();
        }
        return list;
    }

    private Object readValue(final String attributeType, final List<Object> holder, final int index)
            throws Exception {
        switch (type) {
        case 'I':
            return factory.createPrimitive("INTEGER", text);
        case 'R':
            return factory.createPrimitive("REAL", text);
        case 'S':
            return factory.createPrimitive("STRING", text);
        case '$':
        case '*':
        case 'B':
            return factory.createPrimitive(attributeType, text);
        case 'E':
            return factory.getEnumeration(attributeType, text);
        case '(':
            return readList(false, null, attributeType);
        case '#':
            final Integer id = Integer.valueOf(text);
            final Object object = instances.get(id);
            if (object == null)
                unresolved.add(new Object[] { holder, index, id, line });
            return object;
        case 'K':
            final String typeName = text;
            expect('(');
            nextToken();
            final Object value = type == 'E' ? factory.getEnumeration(typeName, text)
                    : factory.createPrimitive(typeName, readRaw());
            expect(')');
            return value;
        default:
            throw error(line, "unexpected " + text);
        }
    }

    /** The current value as it is written, lists and typed values included. */
    private String readRaw() throws Exception {
        if (type == 0 || ")=,;".indexOf(type) >= 0)
            throw error(line, "unexpected " + text);
        if (type == 'E')
            return '.' + text + '.';
        if (type != '(' && type != 'K')
            return text;
        final StringBuilder sb = new StringBuilder();
        if (type == 'K') {
            sb.append(text);
            expect('(');
        }
        sb.append('(');
        nextToken();
        while (type != ')') {
            if (sb.charAt(sb.length() - 1) != '(') {
                check(',', null);
                sb.append(',');
                nextToken();
            }
            sb.append(readRaw());
            nextToken();
        }
        return sb.append(')').toString();
    }

    private void expectKeyword(final String keyword) throws Exception {
        nextToken();
        check('K', keyword);
    }

    private void expect(final char punctuation) throws Exception {
        nextToken();
        check(punctuation, null);
    }

    private void check(final char expectedType, final String expectedText) throws ParseException {
        if (type != expectedType || expectedText != null && !expectedText.equals(text))
            throw error(line, "expected " + (expectedText != null ? expectedText : String.valueOf(expectedType))
                    + " but found " + text);
    }

    private static ParseException error(final int line, final String message) {
        return new ParseException("Line " + line + ": " + message, line);
    }

    private int read() throws IOException {
        final int c = next != -2 ? next : reader.read();
        next = -2;
        if (c == '\n')
            ++line;
        return c;
    }

    private void unread(final int c) {
        next = c;
        if (c == '\n')
            --line;
    }

    private void nextToken() throws IOException, ParseException {
        int c = read();
        while (Character.isWhitespace(c) || c == '/') {
            if (c == '/') {
                if (read() != '*')
                    throw error(line, "unexpected /");
                int last = 0;
                while ((c = read()) != '/' || last != '*') {
                    if (c == -1)
                        throw error(line, "unterminated comment");
                    last = c;
                }
            }
            c = read();
        }
        final StringBuilder sb = new StringBuilder();
        if (c == -1) {
            type = 0;
            text = "end of file";
            return;
        }
        if (Character.isLetter(c) || c == '!' || c == '_') {
            type = 'K';
            while (Character.isLetterOrDigit(c) || c == '!' || c == '_' || c == '-') {
                sb.append((char) c);
                c = read();
            }
            unread(c);
        } else if (c == '#') {
            type = '#';
            while (Character.isDigit(c = read()))
                sb.append((char) c);
            unread(c);
            if (sb.length() == 0)
                throw error(line, "# without a number");
        } else if (Character.isDigit(c) || c == '-' || c == '+') {
            int last;
            do {
                sb.append((char) c);
                last = c;
                c = read();
            } while (Character.isDigit(c) || c == '.' || c == 'E' || c == 'e'
                    || (c == '+' || c == '-') && (last == 'E' || last == 'e'));
            unread(c);
            final String number = sb.toString();
            if (number.matches("[+-]?\\d+"))
                type = 'I';
            else if (number.matches("[+-]?\\d+\\.\\d*([Ee][+-]?\\d+)?"))
                type = 'R';
            else
                throw error(line, "bad number " + number);
        } else if (c == '.') {
            type = 'E';
            while ((c = read()) != '.') {
                if (!Character.isLetterOrDigit(c) && c != '_')
                    throw error(line, "bad enumeration ." + sb);
                sb.append((char) c);
            }
        } else if (c == '\'' || c == '"') {
            // A quote doubled inside a string stands for one quote and does not end it.
            type = c == '\'' ? 'S' : 'B';
            final int quote = c;
            sb.append((char) c);
            while (true) {
                c = read();
                if (c == -1)
                    throw error(line, "unterminated string");
                sb.append((char) c);
                if (c == quote) {
                    c = read();
                    if (c != quote || quote == '"') {
                        unread(c);
                        break;
                    }
                    sb.append((char) c);
                }
            }
        } else if ("(),;=$*".indexOf(c) >= 0) {
            type = (char) c;
            sb.append((char) c);
        } else {
            throw error(line, "unexpected character " + (char) c);
        }
        text = sb.toString();
    }
}
