/*
 * Holds the fixed in-game help text for the /rc commands as an ordered set of titled topics, each
 * a list of plain display lines. The static map is built once when the class initializes:
 * createTopics fills a LinkedHashMap through add, then freezes a copy, so every lookup and listing
 * sees the same seven topics in insertion order. topics() serves the ordered listing and topic(id)
 * serves a single lookup. Nothing here parses or checks the command strings against registered
 * commands, so they must be edited by hand when commands change.
 */
package elvinor.reccomplex.commands;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Static holder only; the private constructor blocks instances and every member is static.
 */
final class RecurrentComplexHelp {
    /**
     * Built once at class initialization and never replaced; its iteration order is the order of
     * the add calls in createTopics.
     */
    private static final Map<String, HelpTopic> TOPICS = createTopics();

    private RecurrentComplexHelp() {
    }

    /**
     * Returns a new unmodifiable list on each call, ordered basics, library, place, authoring,
     * worldgen, diagnostics, config; List.copyOf snapshots the values, so the caller cannot reach
     * the map.
     */
    static List<HelpTopic> topics() {
        return List.copyOf(TOPICS.values());
    }

    /**
     * Exact, case-sensitive match on the topic id such as "worldgen", not on the title; an unknown
     * id, or null, yields an empty Optional rather than an exception, since the backing
     * LinkedHashMap accepts a null lookup.
     */
    static Optional<HelpTopic> topic(String id) {
        return Optional.ofNullable(TOPICS.get(id));
    }

    /**
     * Assembles the topic map in display order; the id passed to add is the lookup key and the
     * title is only for display.
     */
    private static Map<String, HelpTopic> createTopics() {
        Map<String, HelpTopic> topics = new LinkedHashMap<>();
        // Registered first, so it heads the list from topics(); moving an add call reorders every
        // listing.
        add(topics, "basics", "Basics", List.of(
                "/rc test - confirm the mod command bridge is loaded.",
                "/rc status - show alpha health, structure count, config folder, and main toggles.",
                "/rc list [filter] - find bundled or exported structure ids.",
                "/rc reload - reload structure and generation catalogs after adding files."
        ));
        // Some commands, such as /rc gui and the schem lines, appear in several topics; each topic
        // carries its own copy of the text, so an edit must be repeated in each.
        add(topics, "library", "Library And Audit", List.of(
                "/rc list page 1 - browse the current structure library.",
                "/rc list filter village page 1 - search with paging.",
                "/rc gui - open the first modern RC browser screen for structures and schematics.",
                "/rc info <id> - show a human-friendly summary and next commands.",
                "/rc copy <sourceId> <newId> - make an editable config copy of a bundled/template structure.",
                "/rc random [filter] - pick a random structure id without placing it.",
                "/rc last - show the last structure picked by /rc info or /rc random.",
                "/rc schem list [filter] - browse .schem and .schematic files under config/reccomplex/schematics.",
                "/rc schem preview <name> - preview a schematic import through the normal confirm/undo flow.",
                "/rc schem convert <name> <id> - convert a schematic into a persistent .rcst structure.",
                "/rc check <id> - inspect one structure's size, markers, scripts, and compatibility summary.",
                "/rc audit one <id> - audit one structure for conversion warnings.",
                "/rc audit - audit all loadable structures and log a detailed summary."
        ));
        // The <...> and [...] notation in these lines is plain text shown to players; nothing in
        // this class interprets it.
        add(topics, "place", "Placement", List.of(
                "/rc preview place <id> - show a bounding preview without placing blocks.",
                "/rc gui - browse structures and launch previews with transform controls.",
                "/rc confirm - run the pending previewed placement or paste.",
                "/rc cancel - clear the pending preview without changing the world.",
                "/rc undo - restore the latest command-placed or command-marked world edit.",
                "/rc undo show and /rc undo clear - inspect or clear your in-memory undo history.",
                "/rc place <id> - place a structure two blocks in front of you using compatibility mode.",
                "/rc place <id> raw - debug direct block copy without RC placement semantics.",
                "/rc place <id> rotate <0-3> [mirror] - test root transforms.",
                "/rc place <id> at <x y z> [rotate <0-3>] [mirror] - place at an exact position.",
                "Compatibility mode converts old metadata, applies supported transformers, and safely degrades missing content."
        ));
        // The longest topic; it mixes command lines with plain guidance sentences and step-by-step
        // workflow lines, all stored the same way as display strings.
        add(topics, "authoring", "Authoring", List.of(
                "Selection is the inclusive cuboid between pos1 and pos2.",
                "/rc gui opens the browser, preview launcher, generation panel, and Author tab.",
                "Bundled structures are read-only templates; use /rc copy or GUI Meta -> Make edit before changing metadata.",
                "GUI Meta edits authors, comment, and weblink on editable config structures.",
                "The GUI Author tab is split into Select, Clipboard, and Markers pages for precise corners, export/paste, and marker painting.",
                "/rc select pos1 and /rc select pos2 use your current block position, or pass coordinates.",
                "/rc select look pos1 [range] and /rc select look pos2 [range] select along your look ray, including air targets.",
                "/rc select resize <face> <amount> grows or shrinks one cuboid face at a time.",
                "Block Selector: use sets pos1; crouch-use sets pos2.",
                "Floating Block Selector: selects along your look ray; Ctrl-scroll changes air selection range.",
                "/rc undo restores the latest place, paste, confirm, or marker-paint command in the same dimension.",
                "/rc export <id> writes config/reccomplex/structures/active/structures/<id>.rcst.",
                "/rc schem export <name> writes the current selection as a Sponge .schem interchange file.",
                "/rc schem preview <name> then /rc confirm imports a schematic with the same preview/undo safety as structures.",
                "/rc schem convert <name> <id> turns an interchange schematic into a normal RC .rcst structure.",
                "/rc preview paste then /rc confirm lets you safely inspect a clipboard paste before committing it.",
                "/rc transform show <id> summarizes terrain blend, natural-air, preserve-air, and ruins metadata.",
                "/rc transform preset blend|natural_air|preserve_air|ruins <id> adds practical RC transformer presets to exported structures.",
                "/rc script command set <x y z> <command> creates an undoable weighted command marker block.",
                "/rc script struc set <x y z> <childId> creates an undoable simple one-child structure spawner marker.",
                "/rc script trigger spawn|redstone <x y z> <true|false> toggles marker trigger behavior.",
                "/rc gui Author -> Script exposes the same marker-authoring tools with target Here/Look helpers.",
                "/rc gen natural category|weight|baseline|dimension edits individual natural-generation fields.",
                "/rc gen sapling weight and /rc gen decoration weight tune trigger generation entries without replacing their presets.",
                "/rc gen expr show <id> summarizes dependency, biome, and dimension expressions.",
                "/rc gen expr dependency <id> <expression> gates generation catalogs by loaded mods; manual placement still works.",
                "Supported dependency syntax: blank, mod ids, mod:<id>, $<id>, !, &, |, and parentheses.",
                "GUI text fields are explicit-apply fields: type a value, then press the matching button. Invalid values are rejected before metadata changes.",
                "First worldgen workflow: select corners, /rc export TestExport, use /rc gui or /rc gen preset surface TestExport frequent, validate, reload, then /rc worldgen inspect TestExport.",
                "Tree workflow: export a tree, /rc gen preset sapling TestTree oak single, adjust the anchor with /rc gen shift if needed, then /rc reload.",
                "Decoration workflow: export a small decorator, /rc gen preset decoration tree TestDecor, then inspect with /rc decoration catalog or /rc decoration probe.",
                "Village workflow: copy/export an editable piece, /rc gen preset village MyPiece plains, set front/shift/weight/cap, validate, reload, then /rc vanilla inspect MyPiece."
        ));
        // Generation commands; the Nat, Trig and Expr lines refer to GUI page names listed on the
        // line before them.
        add(topics, "worldgen", "Worldgen", List.of(
                "/rc worldgen status - show natural Overworld/Nether bridge config.",
                "/rc worldgen catalog - summarize supported natural structures.",
                "/rc worldgen inspect <id> - explain whether one structure is eligible.",
                "/rc gen show <id> and /rc gen validate <id> explain generation metadata for one structure.",
                "/rc gui Gen pages split editing into Nat, Trig, Village, Expr, Xform, and Meta for exported structures.",
                "Nat edits natural category, weight, baseline, dimension, presets, clear, validate, and flags.",
                "Trig edits sapling/decoration presets, weights, and trigger shift.",
                "Expr edits dependency expressions plus natural/decoration biome and dimension rules and village biome expressions.",
                "/rc gen preset surface, sapling, decoration, and village write conservative editable-structure presets.",
                "/rc gen village front|shift|weight|cap|biome tunes one editable village-piece entry.",
                "/rc gen expr natural biome allow|deny|weight and dimension preset|clear|add tune supported expression rules.",
                "Dependency-false structures are skipped by generation catalogs only; /rc list, /rc info, /rc check, and /rc place still work.",
                "/rc sapling status, /rc decoration status, and /rc vanilla status show the other bridges.",
                "Worldgen uses a deferred server-thread compatibility bridge; fast-flight decoration catch-up can be skipped for alpha stability."
        ));
        // Grouping into topics comes only from which add call a line sits in; these lines are not
        // linked to the commands they name.
        add(topics, "diagnostics", "Diagnostics", List.of(
                "/rc worldgen queue - inspect deferred, planned, active, and ledger work.",
                "/rc worldgen recent - show recent queued, placed, skipped, planned, and resumed events.",
                "/rc decoration probe - inspect tree/decoration eligibility at your position.",
                "/rc vanilla probe - inspect nearby village bridge eligibility.",
                "/rc script show <x y z> - summarize one command or structure-spawner script marker.",
                "/rc scriptblocks nearby [radius] - find preserved RC script/action blocks."
        ));
        // The last topic; its lines name config keys and a file path as text, and nothing here
        // reads that file.
        add(topics, "config", "Config", List.of(
                "Forge config file: config/reccomplex-common.toml.",
                "legacyWorldgen controls natural structures, deferred queue, chunk complements, and diagnostics.",
                "legacySaplings controls sapling replacement.",
                "legacyDecorations controls tree/mushroom/cactus/desert well/fossil decoration replacement.",
                "legacyVanilla controls the bounded village-piece bridge."
        ));
        // Copies the builder into a fresh LinkedHashMap to keep insertion order, then wraps it so
        // the static map cannot be changed after initialization.
        return Collections.unmodifiableMap(new LinkedHashMap<>(topics));
    }

    /**
     * A repeated id replaces the earlier topic's title and lines but keeps its original position,
     * because LinkedHashMap keeps insertion order on re-put; the List.of lists passed in are
     * already immutable.
     */
    private static void add(Map<String, HelpTopic> topics, String id, String title, List<String> lines) {
        topics.put(id, new HelpTopic(id, title, lines));
    }

    /**
     * Value for one topic; id matches its map key, title is display text, and lines keeps the
     * order given to add.
     */
    record HelpTopic(String id, String title, List<String> lines) {
    }
}
