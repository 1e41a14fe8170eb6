/*
 * Decides whether a structure's generation expression accepts a given generation type. matches
 * treats a null or blank expression as a match, tightens the spaces around = and !=, and hands the
 * text to a recursive-descent Parser that moves one shared index cursor. parseOr calls parseAnd,
 * which calls parseUnary, which calls parsePrimary, so ! binds tightest, then &, then |. Only
 * gen.type= and gen.type!= tokens compare anything, and every other token counts as true.
 */
package elvinor.reccomplex.legacy;

public final class LegacyGenerationEnvironment
{
    private LegacyGenerationEnvironment()
    {
    }

    /**
     * Example: "gen.type = Sapling | gen.type=vanilla" with type sapling becomes "gen.type=Sapling
     * | gen.type=vanilla", whose first token lowercases to a match, so the result is true.
     */
    public static boolean matches(String expression, String generationType)
    {
        String normalizedExpression = expression == null ? "" : expression.trim();
        if (normalizedExpression.isBlank())
        {
            return true;
        }
        // Spaces around "=" and "!=" are dropped, so "gen.type = sapling" stays one token.
        Parser parser = new Parser(normalizedExpression.replaceAll("\\s*(!?=)\\s*", "$1"), LegacyGenerationTypes.normalize(generationType));
        return parser.parseOrFallback();
    }

    private static final class Parser
    {
        private final String expression;
        private final String generationType;
        private int index;

        private Parser(String expression, String generationType)
        {
            this.expression = expression;
            this.generationType = generationType;
        }

        // Expressions that fail to parse match by default
        private boolean parseOrFallback()
        {
            try
            {
                boolean result = parseOr();
                skipWhitespace();
                // Text left over after the top-level parse, such as a stray ), makes the result
                // false instead of falling back to true.
                return index >= expression.length() && result;
            }
            catch (RuntimeException ignored)
            {
                return true;
            }
        }

        private boolean parseOr()
        {
            boolean result = parseAnd();
            while (true)
            {
                skipWhitespace();
                if (!consume('|'))
                {
                    return result;
                }
                // parseAnd runs before || so the right operand is always consumed; if the order
                // were swapped, a true left side would skip the parse, the rest would stay unread,
                // and the leftover text would fail the whole expression.
                result = parseAnd() || result;
            }
        }

        private boolean parseAnd()
        {
            boolean result = parseUnary();
            while (true)
            {
                skipWhitespace();
                if (!consume('&'))
                {
                    return result;
                }
                // The right operand is likewise parsed even when the left side is already false,
                // which keeps the cursor moving.
                result = parseUnary() && result;
            }
        }

        private boolean parseUnary()
        {
            skipWhitespace();
            if (consume('!'))
            {
                // Each ! negates the following unary, so !!a equals a.
                return !parseUnary();
            }
            return parsePrimary();
        }

        private boolean parsePrimary()
        {
            skipWhitespace();
            if (consume('('))
            {
                boolean result = parseOr();
                skipWhitespace();
                if (!consume(')'))
                {
                    throw new IllegalArgumentException("unclosed group");
                }
                return result;
            }

            // A token that reads nothing, as after the doubled operator in a&&b, throws, and the
            // whole expression then falls back to true.
            String token = readToken();
            if (token.isBlank())
            {
                throw new IllegalArgumentException("missing token");
            }
            return matchesToken(token);
        }

        /**
         * Stops at whitespace, &, |, ( or ); ! is not a stop character, so gen.type!=x stays one
         * token.
         */
        private String readToken()
        {
            int start = index;
            while (index < expression.length())
            {
                char c = expression.charAt(index);
                if (Character.isWhitespace(c) || c == '&' || c == '|' || c == '(' || c == ')')
                {
                    break;
                }
                index++;
            }
            return expression.substring(start, index);
        }

        private boolean matchesToken(String token)
        {
            String normalized = LegacyGenerationTypes.normalize(token).replace(" ", "");
            if (normalized.startsWith("gen.type!="))
            {
                return !generationType.equals(normalized.substring("gen.type!=".length()));
            }
            if (normalized.startsWith("gen.type="))
            {
                return generationType.equals(normalized.substring("gen.type=".length()));
            }
            // Any other token, including a bare word, counts as true.
            return true;
        }

        private boolean consume(char expected)
        {
            if (index < expression.length() && expression.charAt(index) == expected)
            {
                index++;
                return true;
            }
            return false;
        }

        private void skipWhitespace()
        {
            while (index < expression.length() && Character.isWhitespace(expression.charAt(index)))
            {
                index++;
            }
        }
    }
}
