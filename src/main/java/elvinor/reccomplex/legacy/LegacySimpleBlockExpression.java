/*
 * Compiles a short legacy block expression into a SourceMatcher that tests a runtime block id and
 * metadata value. compileSource normalizes the text and then chooses one of three shapes: a
 * negated air check, a negated list of ids joined by '|', or terms joined by '&' that hold one
 * block id and an optional metadata number. Every id on both sides passes through normalizeId, so
 * the expression and the runtime value are compared in the same form. Text outside these shapes
 * yields an UnsupportedMatcher that carries a reason and never matches.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Evaluates small legacy block expressions without Minecraft's blockstate predicate parser.
 */
final class LegacySimpleBlockExpression {
    private LegacySimpleBlockExpression() {
    }

    /**
     * Never returns null; callers should check supported() before relying on matches(). Example:
     * "minecraft:wool & metadata=3" normalizes to "minecraft:wool&#3" and becomes an IdMatcher for
     * minecraft:wool with metadata 3.
     */
    static SourceMatcher compileSource(String source) {
        String normalized = normalizeExpression(source);
        if (normalized.isBlank()) {
            return SourceMatcher.unsupported(source, "empty source expression");
        }
        // Only these two spellings reach NonAirMatcher; "!(minecraft:air)" goes to the
        // negated-list branch and is compared by id instead.
        if ("!air".equals(normalized) || "!(air)".equals(normalized)) {
            return new NonAirMatcher(source);
        }
        if (normalized.startsWith("!(") && normalized.endsWith(")")) {
            String body = normalized.substring(2, normalized.length() - 1);
            List<String> ids = new ArrayList<>();
            // Each alternative must be a valid id token; an empty alternative such as the middle
            // of "a||b" makes the whole expression unsupported.
            for (String token : body.split("\\|")) {
                String id = normalizeIdToken(token);
                if (id.isBlank()) {
                    return SourceMatcher.unsupported(source, "unsupported negated token '" + token + "'");
                }
                ids.add(id);
            }
            return new NotIdsMatcher(source, ids);
        }

        // Blank terms are skipped, so a stray '&' is tolerated, but any term that is neither a
        // metadata number nor an id rejects the expression.
        String[] terms = normalized.split("&");
        String id = "";
        Integer metadata = null;
        for (String rawTerm : terms) {
            String term = rawTerm.trim();
            if (term.isBlank()) {
                continue;
            }
            Optional<Integer> metadataTerm = metadataTerm(term);
            if (metadataTerm.isPresent()) {
                // If several metadata terms appear, the last one wins.
                metadata = metadataTerm.get();
                continue;
            }
            String idTerm = normalizeIdToken(term);
            if (idTerm.isBlank()) {
                return SourceMatcher.unsupported(source, "unsupported source token '" + rawTerm + "'");
            }
            // Only one id may appear; a second id is rejected instead of overwriting the first.
            if (!id.isBlank()) {
                return SourceMatcher.unsupported(source, "multiple block ids are not supported");
            }
            id = idTerm;
        }
        if (id.isBlank()) {
            return SourceMatcher.unsupported(source, "source expression has no supported block id");
        }
        return new IdMatcher(source, id, metadata);
    }

    /**
     * Runs both ids through normalizeId, so differences in case, outer whitespace or the
     * internal-id mapping do not stop a match.
     */
    static boolean sameLegacyId(String expressionId, String runtimeId) {
        String expressionBlockId = normalizeId(expressionId);
        String runtimeBlockId = normalizeId(runtimeId);
        return expressionBlockId.equals(runtimeBlockId);
    }

    /**
     * A null id becomes an empty string. The lowercased id is replaced by
     * LegacyRcInternalBlockPolicy's mapping when that returns a value, and is kept as it is
     * otherwise.
     */
    static String normalizeId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        return LegacyRcInternalBlockPolicy.normalizedInternalId(normalized).orElse(normalized);
    }

    /**
     * Strips all whitespace and rewrites "metadata=" to '#' before dropping "id=", so later steps
     * only need to recognise the '#' form.
     */
    private static String normalizeExpression(String source) {
        if (source == null) {
            return "";
        }
        return source.trim().toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", "")
                .replace("metadata=", "#")
                .replace("id=", "");
    }

    /**
     * One pair of outer parentheses is removed. A token is accepted only if it contains ':' or '_'
     * or is exactly "air", so "stone" is rejected while "stone_bricks" and "minecraft:stone" are
     * accepted.
     */
    private static String normalizeIdToken(String token) {
        String normalized = token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("(") && normalized.endsWith(")") && normalized.length() > 1) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        normalized = normalized.replace("id=", "");
        if (normalized.startsWith("#") || normalized.startsWith("metadata=") || normalized.contains("&")
                || (!normalized.contains(":") && !normalized.contains("_") && !normalized.equals("air"))) {
            return "";
        }
        return normalizeId(normalized);
    }

    /**
     * Accepts "#n" or "metadata=n". A non-numeric value returns empty, and the term is then
     * rejected as an id because it starts with '#'.
     */
    private static Optional<Integer> metadataTerm(String term) {
        String normalized = term.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("#")) {
            return parseInteger(normalized.substring(1));
        }
        if (normalized.startsWith("metadata=")) {
            return parseInteger(normalized.substring("metadata=".length()));
        }
        return Optional.empty();
    }

    private static Optional<Integer> parseInteger(String value) {
        try {
            return Optional.of(Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Supported matchers return an empty unsupportedReason; expression() returns the original,
     * unnormalized source text.
     */
    interface SourceMatcher {
        boolean matches(String runtimeId, int metadata);

        boolean supported();

        String expression();

        String unsupportedReason();

        static SourceMatcher unsupported(String expression, String reason) {
            return new UnsupportedMatcher(expression, reason);
        }
    }

    private record IdMatcher(String expression, String id, Integer metadata) implements SourceMatcher {
        @Override
        public boolean matches(String runtimeId, int metadata) {
            // The null check must run first, because comparing the Integer field with the int
            // parameter unboxes it.
            return LegacySimpleBlockExpression.sameLegacyId(id, runtimeId)
                    && (this.metadata == null || this.metadata == metadata);
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    private record NotIdsMatcher(String expression, List<String> ids) implements SourceMatcher {
        private NotIdsMatcher {
            // Copies into an unmodifiable list, so later changes to the caller's list do not
            // affect matching.
            ids = List.copyOf(ids);
        }

        @Override
        public boolean matches(String runtimeId, int metadata) {
            // Metadata is ignored here; the matcher succeeds when the runtime id equals none of
            // the listed ids.
            return ids.stream().noneMatch(id -> LegacySimpleBlockExpression.sameLegacyId(id, runtimeId));
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    private record NonAirMatcher(String expression) implements SourceMatcher {
        @Override
        public boolean matches(String runtimeId, int metadata) {
            // A null or blank runtime id is treated as not matching, and metadata is ignored.
            String normalized = LegacySimpleBlockExpression.normalizeId(runtimeId);
            return !normalized.isBlank()
                    && !"air".equals(normalized)
                    && !"minecraft:air".equals(normalized);
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    /**
     * The record component supplies unsupportedReason(). matches() always returns false, whatever
     * the input.
     */
    private record UnsupportedMatcher(String expression, String unsupportedReason) implements SourceMatcher {
        @Override
        public boolean matches(String runtimeId, int metadata) {
            return false;
        }

        @Override
        public boolean supported() {
            return false;
        }
    }
}
