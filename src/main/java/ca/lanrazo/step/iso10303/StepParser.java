package ca.lanrazo.step.iso10303;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Parses an ISO 10303-21 file — the physical file structure that {@code .stp} files use — into a
 * {@link StepFile}.
 *
 * <p>This is a hand-written recursive-descent parser over the ISO 10303-21 grammar: the
 * {@code DATA} section is a sequence of {@code #id = <instance record or complex record list> ;}
 * statements, where an instance record is an entity keyword followed by a parenthesised argument
 * list. It handles single simple-entity records, complex (subtype) records whose entities are
 * declared without a surrounding comma, all ISO 10303-21 parameter types (references, strings,
 * enumerations, numbers, {@code $} / {@code *}, nested lists, and typed parameters), and block
 * comments.
 *
 * <p>The EXPRESS schema is <strong>not</strong> consulted: a record is captured as an opaque
 * {@link StepRecord}, so deciding whether an entity is a {@code PLANE}, a {@code CARTESIAN_POINT},
 * and so on is left to the caller. This keeps the parser schema-independent.
 *
 * <p>Entities are returned as one {@link StepEntity} per {@code #id}, even when a file splits one
 * logical entity across several records (complex entities). If an {@code #id} is repeated, the
 * last instance wins.
 */
public final class StepParser {

    private static final String DATA_MARKER = "DATA;";

    private StepParser() {
    }

    /**
     * Parse a complete {@code .stp} file.
     *
     * @param text the entire file contents
     * @return the entities keyed by {@code #id}
     * @throws StepParseException if the text is not valid ISO 10303-21
     */
    public static StepFile parse(String text) {
        Objects.requireNonNull(text, "text must not be null");
        // The first "DATA;" anywhere in the text is taken as the section start, including one
        // inside the header.
        int data = text.indexOf(DATA_MARKER);
        if (data < 0) {
            throw new StepParseException("no DATA section");
        }
        Cursor cur = new Cursor(text, data + DATA_MARKER.length());
        Grammar grammar = new Grammar(cur);
        List<StepEntity> entities = new ArrayList<>();
        cur.skipWs();
        // Parsing stops at the first ENDSEC, so anything after it is ignored.
        while (!cur.atEnd() && !cur.startsWith("ENDSEC")) {
            entities.add(grammar.parseInstance());
            cur.skipWs();
        }
        if (cur.atEnd()) {
            throw new StepParseException("DATA section not terminated by ENDSEC");
        }
        // The merge function keeps the later entity, so the last instance of a duplicated #id
        // wins. Map iteration order is not file order.
        return new StepFile(entities.stream().collect(Collectors.toMap(StepEntity::id, e -> e, (a, b) -> b)));
    }

    /** Character cursor over the input: low-level scanning primitives plus whitespace elimination. */
    private static final class Cursor {

        private final String s;
        private int pos;

        Cursor(String s, int start) {
            this.s = s;
            this.pos = start;
        }

        boolean atEnd() {
            return pos >= s.length();
        }

        boolean startsWith(String kw) {
            // regionMatches returns false, not an error, when the keyword runs past the end of the
            // text.
            return s.regionMatches(pos, kw, 0, kw.length());
        }

        char peek() {
            if (atEnd()) {
                throw new StepParseException("unexpected end of input");
            }
            return s.charAt(pos);
        }

        char next() {
            char c = peek();
            pos++;
            return c;
        }

        void expect(char c) {
            if (atEnd() || s.charAt(pos) != c) {
                throw new StepParseException("expected '" + c + "' at " + pos);
            }
            pos++;
        }

        /** Eliminate whitespace and block comments. */
        void skipWs() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (c == '/' && pos + 1 < s.length() && s.charAt(pos + 1) == '*') {
                    skipComment();
                } else {
                    return;
                }
            }
        }

        private void skipComment() {
            pos += 2;
            while (pos + 1 < s.length() && !(s.charAt(pos) == '*' && s.charAt(pos + 1) == '/')) {
                pos++;
            }
            if (pos + 1 >= s.length()) {
                throw new StepParseException("unterminated comment");
            }
            pos += 2;
        }

        /** A string literal with {@code ''} as an embedded-quote escape, returned without outer quotes. */
        String readString() {
            expect('\'');
            StringBuilder sb = new StringBuilder();
            for (;;) {
                // next throws on end of input, so an unterminated string raises "unexpected end of
                // input".
                char c = next();
                if (c != '\'') {
                    sb.append(c);
                } else if (!atEnd() && s.charAt(pos) == '\'') {
                    sb.append('\'');
                    pos++;
                } else {
                    return sb.toString();
                }
            }
        }

        /** An enumeration value, with the surrounding dots stripped. */
        String readEnum() {
            expect('.');
            int start = pos;
            while (!atEnd() && s.charAt(pos) != '.') {
                pos++;
            }
            if (atEnd()) {
                throw new StepParseException("unterminated enumeration");
            }
            String name = s.substring(start, pos);
            pos++;
            return name;
        }

        /** A bare keyword or type name: a letter or underscore followed by letters, digits, underscores. */
        String readKeyword() {
            if (atEnd() || !isKeywordStart(s.charAt(pos))) {
                throw new StepParseException("expected a keyword at " + pos);
            }
            int start = pos;
            pos++;
            while (!atEnd() && isKeywordPart(s.charAt(pos))) {
                pos++;
            }
            return s.substring(start, pos);
        }

        /** An unsigned decimal integer (any leading {@code #} is already consumed). */
        int readInteger() {
            int start = pos;
            while (!atEnd() && Character.isDigit(s.charAt(pos))) {
                pos++;
            }
            if (pos == start) {
                throw new StepParseException("expected an integer at " + pos);
            }
            // Integer.parseInt throws NumberFormatException, which is not wrapped here, for an id
            // longer than int range.
            return Integer.parseInt(s.substring(start, pos));
        }

        /** A {@code #nnn} entity reference. */
        int readRefId() {
            expect('#');
            return readInteger();
        }

        /**
         * An optionally signed number — {@link StepValue.IntValue} if it has no fraction or exponent,
         * else {@link StepValue.Real}.
         */
        StepValue readNumber() {
            int start = pos;
            // The scanner accepts multiple dots and exponents, and any such malformed token is
            // rejected by the parse below.
            boolean real = scanNumber();
            String tok = s.substring(start, pos);
            try {
                return real
                        ? new StepValue.Real(Double.parseDouble(tok))
                        : new StepValue.IntValue(Long.parseLong(tok));
            } catch (NumberFormatException ex) {
                throw new StepParseException("malformed number '" + tok + "'", ex);
            }
        }

        private boolean scanNumber() {
            consumeSign();
            boolean real = false;
            while (!atEnd()) {
                char c = s.charAt(pos);
                if (Character.isDigit(c)) {
                    pos++;
                } else if (c == '.') {
                    // A token such as "1." still counts as real because of its dot, even with no
                    // digits after it.
                    real = true;
                    pos++;
                } else if (c == 'e' || c == 'E') {
                    real = true;
                    pos++;
                    consumeSign();
                } else {
                    break;
                }
            }
            return real;
        }

        private void consumeSign() {
            if (!atEnd() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                pos++;
            }
        }

        static boolean isKeywordStart(char c) {
            return Character.isLetter(c) || c == '_';
        }

        static boolean isKeywordPart(char c) {
            return Character.isLetterOrDigit(c) || c == '_';
        }
    }

    /** The ISO 10303-21 grammar over a {@link Cursor}. */
    private static final class Grammar {

        private final Cursor c;

        Grammar(Cursor c) {
            this.c = c;
        }

        /** Parse one {@code #id = ...;} statement, simple or complex. */
        StepEntity parseInstance() {
            c.expect('#');
            int id = c.readInteger();
            c.skipWs();
            c.expect('=');
            c.skipWs();
            List<StepRecord> records = parseRecordOrComplex();
            c.skipWs();
            c.expect(';');
            return new StepEntity(id, records);
        }

        /**
         * A simple entity is {@code KEYWORD (args)}; a complex (subtype) entity is a list of such
         * records with no separator, enclosed in {@code '('} ... {@code ')'}. A leading {@code '('}
         * is what tells it apart from the simple form.
         */
        private List<StepRecord> parseRecordOrComplex() {
            if (c.peek() != '(') {
                return List.of(parseRecord());
            }
            // Whitespace between the complex-entity records is skipped, with no commas expected.
            c.next(); // consume the outer '('
            List<StepRecord> records = new ArrayList<>();
            c.skipWs();
            while (c.peek() != ')') {
                records.add(parseRecord());
                c.skipWs();
            }
            c.next(); // consume the closing ')'
            return records;
        }

        /** One record: {@code KEYWORD (arg, arg, ...)}. */
        private StepRecord parseRecord() {
            String keyword = c.readKeyword();
            c.skipWs();
            return new StepRecord(keyword, parseParenValues());
        }

        /** A parenthesised, comma-separated value list, possibly empty. */
        private List<StepValue> parseParenValues() {
            c.expect('(');
            List<StepValue> out = new ArrayList<>();
            c.skipWs();
            if (c.peek() == ')') { // empty list
                c.next();
                return out;
            }
            for (;;) {
                out.add(parseValue());
                c.skipWs();
                // Every value must be followed by ',' or ')', so a trailing comma fails on the
                // next parseValue.
                char ch = c.next();
                if (ch == ')') {
                    return out;
                }
                if (ch != ',') {
                    throw new StepParseException("expected ',' or ')'");
                }
                c.skipWs();
            }
        }

        /** One parameter value, dispatched on its first non-whitespace character. */
        private StepValue parseValue() {
            c.skipWs();
            char ch = c.peek();
            return switch (ch) {
                case '#' -> new StepValue.Ref(c.readRefId());
                case '\'' -> new StepValue.Text(c.readString());
                case '.' -> new StepValue.Enumeration(c.readEnum());
                case '(' -> new StepValue.ValueList(parseParenValues());
                case '$' -> special(new StepValue.Unset());
                case '*' -> special(new StepValue.Derived());
                default -> parseLiteralOrTyped(ch);
            };
        }

        /** Consume a single-character {@code $} ("unset") or {@code *} ("derived") value token. */
        private StepValue special(StepValue value) {
            c.next();
            return value;
        }

        /** A signed number is a numeric literal; a leading letter is a typed parameter (a nested instance). */
        private StepValue parseLiteralOrTyped(char ch) {
            // A leading '.' goes to readEnum before reaching here, so ".5" is read as an
            // enumeration and not as a number.
            if (ch == '+' || ch == '-' || Character.isDigit(ch)) {
                return c.readNumber();
            }
            if (Cursor.isKeywordStart(ch)) {
                return new StepValue.Instance(parseRecord());
            }
            throw new StepParseException("unexpected character '" + ch + "'");
        }
    }
}
