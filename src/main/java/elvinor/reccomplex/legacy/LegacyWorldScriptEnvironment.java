package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Matches the environment expressions of legacy world scripts against the variables set for the
 * structure being placed.
 */
public final class LegacyWorldScriptEnvironment
{
    private LegacyWorldScriptEnvironment()
    {
    }

    /**
     * A null or blank matcher matches. Otherwise it is read with the !, &, | and parentheses
     * grammar of LegacyDependencyExpression, where a token is true when the variables hold it.
     * Tokens are compared ignoring case, with a leading "$" dropped. A malformed expression does
     * not match.
     */
    public static boolean matches(String environmentMatcher, Set<String> variables)
    {
        if (environmentMatcher == null || environmentMatcher.isBlank())
            return true;
        Set<String> normalized = variables.stream()
                .map(variable -> variable.trim().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        return LegacyDependencyExpression.evaluate(environmentMatcher, normalized::contains).matches();
    }
}
