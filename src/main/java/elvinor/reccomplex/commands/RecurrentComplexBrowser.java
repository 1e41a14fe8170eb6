/*
 * Static helpers for listing structure ids. filter keeps ids that contain the filter text ignoring
 * case and sorts them case-insensitively, and page cuts a list into pages of PAGE_SIZE and clamps
 * the requested page number into range.
 */
package elvinor.reccomplex.commands;

import java.util.List;
import java.util.Locale;

public final class RecurrentComplexBrowser
{
    public static final int PAGE_SIZE = 20;

    private RecurrentComplexBrowser()
    {
    }

    public static List<String> filter(List<String> ids, String filter)
    {
        // A null or blank filter matches every id.
        String normalized = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        return ids.stream()
                .filter(id -> normalized.isEmpty() || id.toLowerCase(Locale.ROOT).contains(normalized))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public static Page page(List<String> ids, int requestedPage)
    {
        int total = ids.size();
        // There is always at least one page, and the request is clamped into range; for example,
        // 45 ids give 3 pages, and a request for page 7 becomes page 3 covering indices 40 to 45.
        int pageCount = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Math.min(requestedPage, pageCount));
        // An empty list gives from and to of 0, so subList returns an empty page instead of
        // failing.
        int from = total == 0 ? 0 : (page - 1) * PAGE_SIZE;
        int to = Math.min(total, from + PAGE_SIZE);
        return new Page(page, pageCount, total, from, to, ids.subList(from, to));
    }

    public static String normalizeFilterLabel(String filter)
    {
        String trimmed = filter == null ? "" : filter.trim();
        return trimmed.isEmpty() ? "all structures" : "filter '" + trimmed + "'";
    }

    public record Page(int page, int pageCount, int total, int from, int to, List<String> ids)
    {
        public boolean empty()
        {
            return total <= 0;
        }

        public String rangeText()
        {
            // from is shown counting from one and to as stored, for example "41-45 of 45".
            return empty() ? "0 of 0" : (from + 1) + "-" + to + " of " + total;
        }
    }
}
