/*
 * Evaluates a boolean expression over mod ids to decide whether a structure's dependency holds. A
 * recursive-descent Parser reads the string once and computes the result as it goes. The |
 * operator has the lowest precedence, then &, then prefix ! and parentheses; each atom is a mod id
 * tested with the supplied predicate. Any problem becomes a deduplicated warning instead of an
 * exception, and any warning marks the expression unsupported and forces matches to false.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraftforge.fml.ModList;

public final class LegacyDependencyExpression
{
    private LegacyDependencyExpression()
    {
    }

    public static Evaluation evaluate(LegacyStructure structure)
    {
        return evaluate(LegacyStructureMetadataEditor.dependencyExpression(structure));
    }

    public static Evaluation evaluate(String expression)
    {
        // Uses Forge's ModList to answer whether each mod id is loaded.
        return evaluate(expression, modId -> ModList.get().isLoaded(modId));
    }

    public static Evaluation evaluate(String expression, Predicate<String> modLoaded)
    {
        String normalized = expression == null ? "" : expression.trim();
        // An empty or blank expression counts as supported and matching.
        if (normalized.isBlank())
            return new Evaluation("", true, true, List.of());

        Parser parser = new Parser(normalized, modLoaded);
        boolean matches = parser.parseExpression();
        parser.skipWhitespace();
        // Leftover text means the grammar stopped early. For example, "a!b" parses the atom "a"
        // and then stops at "!b".
        if (!parser.atEnd())
            parser.warning("unexpected token near '" + parser.remaining() + "'");

        boolean supported = parser.warnings().isEmpty();
        // matches is true only when there are no warnings. So "jei | registry:x" reports false
        // even when jei is loaded, because the registry token adds a warning.
        boolean matchesSupported = supported && matches;
        return new Evaluation(normalized, supported, matchesSupported, parser.warnings());
    }

    public record Evaluation(String expression, boolean supported, boolean matches, List<String> warnings)
    {
        public Evaluation
        {
            // Normalizes again so that records built directly, not only through evaluate, hold a
            // trimmed expression and an unmodifiable warning list.
            expression = expression == null ? "" : expression.trim();
            warnings = warnings == null ? List.of() : List.copyOf(warnings);
        }

        public String summary()
        {
            if (expression.isBlank())
                return "dependency: none (matches)";
            return "dependency: '" + expression + "', supported=" + supported + ", matches=" + matches;
        }
    }

    private static final class Parser
    {
        private final String input;
        private final Predicate<String> modLoaded;
        private final List<String> warnings = new ArrayList<>();
        private int cursor;

        private Parser(String input, Predicate<String> modLoaded)
        {
            this.input = input;
            this.modLoaded = modLoaded;
        }

        private boolean parseExpression()
        {
            return parseOr();
        }

        private boolean parseOr()
        {
            boolean value = parseAnd();
            while (true)
            {
                skipWhitespace();
                if (!consume('|'))
                    return value;
                // The right operand is parsed before it is combined, so it is always consumed.
                // Written as value || parseAnd(), a true left side would skip it and leave the
                // cursor mid-expression.
                value = parseAnd() || value;
            }
        }

        private boolean parseAnd()
        {
            boolean value = parseUnary();
            while (true)
            {
                skipWhitespace();
                if (!consume('&'))
                    return value;
                // As in parseOr, the right operand must always be parsed so the cursor moves past
                // it.
                value = parseUnary() && value;
            }
        }

        private boolean parseUnary()
        {
            skipWhitespace();
            if (consume('!'))
                return !parseUnary();

            if (consume('('))
            {
                boolean value = parseExpression();
                skipWhitespace();
                // An unclosed group still returns its value, but the warning makes the whole
                // expression unsupported.
                if (!consume(')'))
                    warning("missing closing ')'");
                return value;
            }

            return parseAtom();
        }

        private boolean parseAtom()
        {
            skipWhitespace();
            int start = cursor;
            while (!atEnd())
            {
                char c = input.charAt(cursor);
                if (Character.isWhitespace(c) || c == '&' || c == '|' || c == '!' || c == '(' || c == ')')
                    break;
                cursor++;
            }

            if (start == cursor)
            {
                warning("expected mod dependency token");
                // Stepping over one character keeps the parser moving; at end of input nothing is
                // skipped. For "a & & b", the second & is stepped over and the missing operand
                // counts as false. The leftover "b" is then reported as an unexpected token.
                if (!atEnd())
                    cursor++;
                return false;
            }

            return evaluateToken(input.substring(start, cursor));
        }

        private boolean evaluateToken(String token)
        {
            String normalized = token.trim();
            String lower = normalized.toLowerCase(Locale.ROOT);
            // Tokens with these prefixes are rejected as unsupported, and each yields false plus a
            // warning.
            if (lower.startsWith("registry:") || lower.startsWith("reg:")
                || lower.startsWith("structure:") || lower.startsWith("strc:")
                || lower.startsWith("#"))
            {
                warning("unsupported dependency token '" + token + "'; only mod dependencies are supported");
                return false;
            }

            String modId = lower;
            // Only one prefix is stripped, so "mod:JEI" and "$jei" both become "jei", since the
            // token was lowercased above.
            if (modId.startsWith("mod:"))
                modId = modId.substring("mod:".length());
            else if (modId.startsWith("$"))
                modId = modId.substring(1);

            if (modId.isBlank() || !modId.matches("[a-z0-9_.-]+"))
            {
                warning("malformed mod dependency token '" + token + "'");
                return false;
            }

            return modLoaded.test(modId);
        }

        private boolean consume(char expected)
        {
            if (!atEnd() && input.charAt(cursor) == expected)
            {
                cursor++;
                return true;
            }
            return false;
        }

        private void skipWhitespace()
        {
            while (!atEnd() && Character.isWhitespace(input.charAt(cursor)))
                cursor++;
        }

        private boolean atEnd()
        {
            return cursor >= input.length();
        }

        private String remaining()
        {
            return input.substring(Math.min(cursor, input.length()));
        }

        private void warning(String warning)
        {
            // Identical warnings are kept once, for example when the same malformed token appears
            // twice.
            if (!warnings.contains(warning))
                warnings.add(warning);
        }

        private List<String> warnings()
        {
            return List.copyOf(warnings);
        }
    }
}
