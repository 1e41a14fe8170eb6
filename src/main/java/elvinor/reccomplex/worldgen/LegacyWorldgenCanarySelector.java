/*
 * Keeps a cleaned list of ids and picks one uniformly at random.
 */
package elvinor.reccomplex.worldgen;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

public final class LegacyWorldgenCanarySelector {
    private final List<String> ids;

    public LegacyWorldgenCanarySelector(List<String> ids) {
        // Trims each id, drops blank ones and removes duplicates keeping the first occurrence,
        // into an unmodifiable list.
        this.ids = ids.stream()
                .map(String::trim)
                .filter(id -> !id.isBlank())
                .distinct()
                .toList();
    }

    public List<String> ids() {
        return ids;
    }

    public Optional<String> choose(RandomSource random) {
        // An empty list yields no choice rather than calling the random source.
        if (ids.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(ids.get(random.m_188503_(ids.size())));
    }
}
