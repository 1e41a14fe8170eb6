/*
 * Handles browser messages that reach the server from a player. A request gets a freshly built
 * LegacyBrowserData response. An action goes through one switch to a RecurrentComplexCommands
 * helper or to LegacyScriptBlockAuthoring. Each action case may check a permission level with
 * require, parses the single free-form extra string with the helper parsers at the bottom, sets a
 * status text and yields an int result. handleAction then turns that result, or any exception,
 * into one BrowserStatusMessage and, depending on the action and its success, sends a refreshed
 * browser response afterwards. The class itself holds no state; the per-player script marker
 * target is stored by LegacyScriptBlockAuthoring.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserStatusMessage;
import elvinor.reccomplex.network.RCNetwork;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Every member is static and works only on its arguments, so concurrent messages from different
 * players share nothing through this class.
 */
public final class LegacyBrowserNetworkHandler
{
    /**
     * Private and never called inside the class, so no instance is created here; callers use the
     * static entry points.
     */
    private LegacyBrowserNetworkHandler()
    {
    }

    /**
     * Answers a browser request by building a response from the request and the player, then
     * sending it back to that same player. There is no permission gate and no status message on
     * this path; sendRefresh reuses the same response building for actions.
     */
    public static void handleRequest(BrowserRequestMessage message, ServerPlayer player)
    {
        // Without a player there is no one to reply to, so the message is dropped silently;
        // handleAction follows the same rule.
        if (player == null)
            return;

        RCNetwork.sendBrowserResponse(player, LegacyBrowserData.response(message, player));
    }

    /**
     * Runs one browser action and always reports back. A case may refuse through require, parse
     * its arguments from extra, set status and yield the helper's int result. A result above zero
     * counts as success. After the switch, exactly one status message is sent, and then at most
     * one refresh response, chosen by action and success.
     */
    public static void handleAction(BrowserActionMessage message, ServerPlayer player)
    {
        if (player == null)
            return;

        // Built once from the player's m_20203_ and handed to every command helper, so all cases
        // report through the same source; the catch block also writes the failure text to it.
        CommandSourceStack source = player.m_20203_();
        // These defaults matter for refused actions. A case that yields 0 after require fails
        // never sets status, so status stays blank, success stays false, and the generic "did not
        // complete; see chat" text is sent.
        int result = 0;
        String status = "";
        boolean success = false;
        try
        {
            // The switch expression has no default branch, so it must name every
            // BrowserActionMessage.Action constant to compile; adding an action means adding a
            // case here and deciding whether it belongs in refreshesSelectedStructure or
            // refreshesAuthoring.
            result = switch (message.action())
            {
                case REFRESH ->
                {
                    // The response is sent right inside the switch. REFRESH is in neither refresh
                    // list below, so only this one response goes out, followed by the status
                    // message.
                    sendRefresh(player, message);
                    status = "Refreshed browser.";
                    yield 1;
                }
                case STRUCTURE_PREVIEW ->
                {
                    // require runs before status is set, so a refusal leaves status blank and the
                    // player sees both the permission text in chat and the generic failure status.
                    if (!require(player, 2, "preview structures"))
                        yield 0;
                    status = "Preview requested for " + message.id() + ".";
                    // The preview position comes from origin, which is either the client's
                    // explicit origin or a spot derived from the player. The rotate, mirror and
                    // raw flags become a LegacyPlacementSettings object.
                    yield RecurrentComplexCommands.previewPlaceAt(source, message.id(), origin(message, player), placementSettings(message));
                }
                case STRUCTURE_CHECK ->
                {
                    // This handler applies no permission gate here; the helper's report goes to
                    // chat, so the status only points there.
                    status = "Check sent to chat for " + message.id() + ".";
                    yield RecurrentComplexCommands.checkLegacy(source, message.id());
                }
                case STRUCTURE_AUDIT ->
                {
                    status = "Audit sent to chat for " + message.id() + ".";
                    yield RecurrentComplexCommands.auditLegacyOne(source, message.id());
                }
                case RANDOM_STRUCTURE ->
                {
                    status = "Random structure sent to chat.";
                    // The filter string from the message, not the id, is what the random pick
                    // receives.
                    yield RecurrentComplexCommands.randomStructure(source, message.filter());
                }
                case SCHEMATIC_PREVIEW ->
                {
                    if (!require(player, 2, "preview schematics"))
                        yield 0;
                    status = "Preview requested for schematic " + message.id() + ".";
                    yield RecurrentComplexCommands.previewSchematicAt(source, message.id(), origin(message, player), placementSettings(message));
                }
                case SCHEMATIC_CONVERT ->
                {
                    // Conversion needs level 4, while previews need 2. extra names the conversion
                    // target and is forwarded as-is; on success a refresh built from extra follows
                    // after the status.
                    if (!require(player, 4, "convert schematics"))
                        yield 0;
                    status = "Conversion requested for schematic " + message.id() + ".";
                    yield RecurrentComplexCommands.convertSchematic(source, message.id(), message.extra());
                }
                case CONFIRM ->
                {
                    // Confirm, cancel and undo take only the command source, so they act on
                    // whatever the helper tracks for this source; all three are in
                    // refreshesAuthoring.
                    if (!require(player, 2, "confirm previews"))
                        yield 0;
                    status = "Confirm requested.";
                    yield RecurrentComplexCommands.confirmPreview(source);
                }
                case CANCEL ->
                {
                    if (!require(player, 2, "cancel previews"))
                        yield 0;
                    status = "Cancel requested.";
                    yield RecurrentComplexCommands.cancelPreview(source);
                }
                case UNDO ->
                {
                    if (!require(player, 2, "undo RC operations"))
                        yield 0;
                    status = "Undo requested.";
                    yield RecurrentComplexCommands.undoLatest(source);
                }
                case STRUCTURE_GEN_VALIDATE ->
                {
                    status = "Generation validation sent to chat for " + message.id() + ".";
                    // No permission gate here. The action is still in refreshesSelectedStructure,
                    // so a successful validation also refreshes the browser.
                    yield RecurrentComplexCommands.generationValidate(source, message.id());
                }
                case STRUCTURE_GEN_CLEAR ->
                {
                    // Every generation, natural, decoration, village, transformer and metadata
                    // edit below requires level 4.
                    if (!require(player, 4, "edit generation metadata"))
                        yield 0;
                    status = "Clearing generation metadata for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationClear(source, message.id());
                }
                case STRUCTURE_GEN_PRESET_SURFACE ->
                {
                    if (!require(player, 4, "edit generation metadata"))
                        yield 0;
                    status = "Applying surface generation preset to " + message.id() + ".";
                    // A blank or null extra becomes "decoration"; otherwise extra is trimmed. For
                    // example "  rare " is passed as "rare". The two cases that follow use the
                    // same fallback.
                    yield RecurrentComplexCommands.generationPreset(source, message.id(), defaulted(message.extra(), "decoration"), RecurrentComplexCommands.GenerationPreset.SURFACE);
                }
                case STRUCTURE_GEN_PRESET_UNDERGROUND ->
                {
                    if (!require(player, 4, "edit generation metadata"))
                        yield 0;
                    status = "Applying underground generation preset to " + message.id() + ".";
                    yield RecurrentComplexCommands.generationPreset(source, message.id(), defaulted(message.extra(), "decoration"), RecurrentComplexCommands.GenerationPreset.UNDERGROUND);
                }
                case STRUCTURE_GEN_PRESET_NETHER_SURFACE ->
                {
                    if (!require(player, 4, "edit generation metadata"))
                        yield 0;
                    status = "Applying Nether surface generation preset to " + message.id() + ".";
                    yield RecurrentComplexCommands.generationPreset(source, message.id(), defaulted(message.extra(), "decoration"), RecurrentComplexCommands.GenerationPreset.NETHER_SURFACE);
                }
                case STRUCTURE_GEN_PRESET_SAPLING ->
                {
                    if (!require(player, 4, "edit generation metadata"))
                        yield 0;
                    // The limit of -1 keeps trailing empty parts. "birch|cluster" gives birch and
                    // cluster; "birch|" gives two parts, the second blank, so the pattern falls
                    // back to single; an empty extra gives one blank part, so both values fall
                    // back.
                    String[] parts = message.extra().split("\\|", -1);
                    String saplingType = parts.length > 0 ? defaulted(parts[0], "oak") : "oak";
                    String pattern = parts.length > 1 ? defaulted(parts[1], "single") : "single";
                    status = "Applying sapling generation preset to " + message.id() + ".";
                    yield RecurrentComplexCommands.generationSaplingPreset(source, message.id(), saplingType, pattern);
                }
                case STRUCTURE_GEN_PRESET_DECORATION ->
                {
                    if (!require(player, 4, "edit generation metadata"))
                        yield 0;
                    status = "Applying decoration generation preset to " + message.id() + ".";
                    yield RecurrentComplexCommands.generationDecorationPreset(source, message.id(), defaulted(message.extra(), "tree"));
                }
                case STRUCTURE_GEN_SHIFT ->
                {
                    if (!require(player, 4, "edit generation metadata"))
                        yield 0;
                    // Parsing happens before status is set. Input such as "1|2" throws, the catch
                    // block replaces status with the exception text, and the helper is never
                    // called.
                    int[] shift = parseShift(message.extra());
                    status = "Updating generation spawn shift for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationShift(source, message.id(), shift[0], shift[1], shift[2]);
                }
                case STRUCTURE_NATURAL_CATEGORY ->
                {
                    if (!require(player, 4, "edit natural generation metadata"))
                        yield 0;
                    status = "Updating natural generation category for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationNaturalCategory(source, message.id(), defaulted(message.extra(), "decoration"));
                }
                case STRUCTURE_NATURAL_WEIGHT ->
                {
                    if (!require(player, 4, "edit natural generation metadata"))
                        yield 0;
                    status = "Updating natural generation weight for " + message.id() + ".";
                    // The weight must parse as a finite number of at least zero. "0.5" is
                    // accepted, while "-1", "NaN" and "abc" throw before the helper runs.
                    yield RecurrentComplexCommands.generationNaturalWeight(source, message.id(), parseRequiredNonNegativeDouble(message.extra(), "Natural weight"));
                }
                case STRUCTURE_NATURAL_BASELINE ->
                {
                    if (!require(player, 4, "edit natural generation metadata"))
                        yield 0;
                    status = "Updating natural generation baseline for " + message.id() + ".";
                    // Unlike the weights, the baseline is a plain integer and may be negative. "
                    // -8 " parses to -8 after trimming.
                    yield RecurrentComplexCommands.generationNaturalBaseline(source, message.id(), parseRequiredInt(message.extra(), "Natural baseline"));
                }
                case STRUCTURE_NATURAL_DIMENSION ->
                {
                    if (!require(player, 4, "edit natural generation metadata"))
                        yield 0;
                    status = "Updating natural generation dimension preset for " + message.id() + ".";
                    // A blank extra falls back to the overworld preset name. Any other text is
                    // trimmed and passed on; this handler does not check it against a list.
                    yield RecurrentComplexCommands.generationNaturalDimension(source, message.id(), defaulted(message.extra(), "overworld"));
                }
                case STRUCTURE_SAPLING_WEIGHT ->
                {
                    if (!require(player, 4, "edit sapling generation metadata"))
                        yield 0;
                    status = "Updating sapling generation weight for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationSaplingWeight(source, message.id(), parseRequiredNonNegativeDouble(message.extra(), "Sapling weight"));
                }
                case STRUCTURE_DECORATION_WEIGHT ->
                {
                    if (!require(player, 4, "edit decoration generation metadata"))
                        yield 0;
                    status = "Updating decoration generation weight for " + message.id() + ".";
                    // Sapling and decoration weights go through the same finite, non-negative
                    // check as the natural weight above, each with its own field name in the error
                    // text.
                    yield RecurrentComplexCommands.generationDecorationWeight(source, message.id(), parseRequiredNonNegativeDouble(message.extra(), "Decoration weight"));
                }
                case STRUCTURE_EXPR_SHOW ->
                {
                    status = "Generation expression details sent to chat for " + message.id() + ".";
                    // No permission gate; this only sends details to chat. It is listed in
                    // refreshesSelectedStructure, so success also refreshes.
                    yield RecurrentComplexCommands.generationExpressionShow(source, message.id());
                }
                case STRUCTURE_DEPENDENCY_EXPRESSION ->
                {
                    if (!require(player, 4, "edit generation dependency expression"))
                        yield 0;
                    status = "Updating dependency expression for " + message.id() + ".";
                    // extra is forwarded untouched: it is neither trimmed nor checked for
                    // blankness here, so any validation is left to the helper.
                    yield RecurrentComplexCommands.generationDependencyExpression(source, message.id(), message.extra());
                }
                case STRUCTURE_NATURAL_BIOME_CLEAR ->
                {
                    if (!require(player, 4, "edit natural biome expressions"))
                        yield 0;
                    status = "Clearing natural biome rules for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationNaturalBiomeClear(source, message.id());
                }
                case STRUCTURE_NATURAL_BIOME_ALLOW ->
                {
                    if (!require(player, 4, "edit natural biome expressions"))
                        yield 0;
                    status = "Adding natural biome allow rule for " + message.id() + ".";
                    // Allow and deny rules need non-blank text, which is trimmed. A blank extra
                    // throws "Natural biome expression must not be blank".
                    yield RecurrentComplexCommands.generationNaturalBiomeAllow(source, message.id(), requiredText(message.extra(), "Natural biome expression"));
                }
                case STRUCTURE_NATURAL_BIOME_DENY ->
                {
                    if (!require(player, 4, "edit natural biome expressions"))
                        yield 0;
                    status = "Adding natural biome deny rule for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationNaturalBiomeDeny(source, message.id(), requiredText(message.extra(), "Natural biome expression"));
                }
                case STRUCTURE_NATURAL_BIOME_WEIGHT ->
                {
                    if (!require(player, 4, "edit natural biome expressions"))
                        yield 0;
                    // extra is split at the first newline into a weight and an expression. For
                    // example "2.5\nplains" becomes weight 2.5 with expression "plains"; the
                    // record's parts are then passed to the helper in expression, weight order.
                    WeightedExpression weighted = parseWeightedExpression(message.extra(), "Natural biome");
                    status = "Adding natural biome weighted rule for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationNaturalBiomeWeight(source, message.id(), weighted.expression(), weighted.weight());
                }
                case STRUCTURE_NATURAL_DIMENSION_CLEAR ->
                {
                    if (!require(player, 4, "edit natural dimension expressions"))
                        yield 0;
                    status = "Clearing natural dimension rules for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationNaturalDimensionClear(source, message.id());
                }
                case STRUCTURE_NATURAL_DIMENSION_ADD ->
                {
                    if (!require(player, 4, "edit natural dimension expressions"))
                        yield 0;
                    WeightedExpression weighted = parseWeightedExpression(message.extra(), "Natural dimension");
                    status = "Adding natural dimension rule for " + message.id() + ".";
                    // Dimension rules use the same weight-newline-expression layout as the
                    // weighted biome rules, with "Natural dimension" naming the field in errors.
                    yield RecurrentComplexCommands.generationNaturalDimensionAdd(source, message.id(), weighted.expression(), weighted.weight());
                }
                case STRUCTURE_DECORATION_BIOME_CLEAR ->
                {
                    if (!require(player, 4, "edit decoration biome expressions"))
                        yield 0;
                    status = "Clearing decoration biome rules for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationDecorationBiomeClear(source, message.id());
                }
                case STRUCTURE_DECORATION_BIOME_ALLOW ->
                {
                    if (!require(player, 4, "edit decoration biome expressions"))
                        yield 0;
                    status = "Adding decoration biome allow rule for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationDecorationBiomeAllow(source, message.id(), requiredText(message.extra(), "Decoration biome expression"));
                }
                case STRUCTURE_DECORATION_BIOME_DENY ->
                {
                    if (!require(player, 4, "edit decoration biome expressions"))
                        yield 0;
                    status = "Adding decoration biome deny rule for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationDecorationBiomeDeny(source, message.id(), requiredText(message.extra(), "Decoration biome expression"));
                }
                case STRUCTURE_DECORATION_BIOME_WEIGHT ->
                {
                    if (!require(player, 4, "edit decoration biome expressions"))
                        yield 0;
                    WeightedExpression weighted = parseWeightedExpression(message.extra(), "Decoration biome");
                    status = "Adding decoration biome weighted rule for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationDecorationBiomeWeight(source, message.id(), weighted.expression(), weighted.weight());
                }
                case STRUCTURE_DECORATION_DIMENSION ->
                {
                    if (!require(player, 4, "edit decoration dimension expressions"))
                        yield 0;
                    status = "Updating decoration dimension preset for " + message.id() + ".";
                    // This single preset value falls back to "overworld". The clear and add cases
                    // that follow edit the rule list itself instead.
                    yield RecurrentComplexCommands.generationDecorationDimensionPreset(source, message.id(), defaulted(message.extra(), "overworld"));
                }
                case STRUCTURE_DECORATION_DIMENSION_CLEAR ->
                {
                    if (!require(player, 4, "edit decoration dimension expressions"))
                        yield 0;
                    status = "Clearing decoration dimension rules for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationDecorationDimensionClear(source, message.id());
                }
                case STRUCTURE_DECORATION_DIMENSION_ADD ->
                {
                    if (!require(player, 4, "edit decoration dimension expressions"))
                        yield 0;
                    WeightedExpression weighted = parseWeightedExpression(message.extra(), "Decoration dimension");
                    status = "Adding decoration dimension rule for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationDecorationDimensionAdd(source, message.id(), weighted.expression(), weighted.weight());
                }
                case STRUCTURE_VILLAGE_BIOME_EXPRESSION ->
                {
                    if (!require(player, 4, "edit village biome expression"))
                        yield 0;
                    status = "Updating custom village biome expression for " + message.id() + ".";
                    // Like the dependency expression, the village biome expression is passed raw
                    // and may be blank.
                    yield RecurrentComplexCommands.generationVillageBiomeExpression(source, message.id(), message.extra());
                }
                case STRUCTURE_GEN_PRESET_VILLAGE ->
                {
                    if (!require(player, 4, "edit village generation metadata"))
                        yield 0;
                    status = "Applying village generation preset to " + message.id() + ".";
                    // The village preset and the village biome preset both fall back to "any" when
                    // extra is blank.
                    yield RecurrentComplexCommands.generationVillagePreset(source, message.id(), defaulted(message.extra(), "any"));
                }
                case STRUCTURE_VILLAGE_FRONT ->
                {
                    if (!require(player, 4, "edit village generation metadata"))
                        yield 0;
                    status = "Updating village front for " + message.id() + ".";
                    // A blank front falls back to "north"; any other text is trimmed and handed on
                    // without checks here.
                    yield RecurrentComplexCommands.generationVillageFront(source, message.id(), defaulted(message.extra(), "north"));
                }
                case STRUCTURE_VILLAGE_SHIFT ->
                {
                    if (!require(player, 4, "edit village generation metadata"))
                        yield 0;
                    int[] shift = parseShift(message.extra());
                    status = "Updating village spawn shift for " + message.id() + ".";
                    // The village shift uses the same exact x|y|z format as the generation shift,
                    // with no clamping of the three integers.
                    yield RecurrentComplexCommands.generationVillageShift(source, message.id(), shift[0], shift[1], shift[2]);
                }
                case STRUCTURE_VILLAGE_WEIGHT ->
                {
                    if (!require(player, 4, "edit village generation metadata"))
                        yield 0;
                    status = "Updating village generation weight for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationVillageWeight(source, message.id(), parseRequiredNonNegativeDouble(message.extra(), "Village weight"));
                }
                case STRUCTURE_VILLAGE_CAP ->
                {
                    if (!require(player, 4, "edit village generation metadata"))
                        yield 0;
                    status = "Updating village per-village cap for " + message.id() + ".";
                    // The cap must be a whole number of zero or more. "3" passes; "-1" and "2.5"
                    // throw with a "Village cap" message.
                    yield RecurrentComplexCommands.generationVillageCap(source, message.id(), parseRequiredNonNegativeInt(message.extra(), "Village cap"));
                }
                case STRUCTURE_VILLAGE_BIOME ->
                {
                    if (!require(player, 4, "edit village generation metadata"))
                        yield 0;
                    status = "Updating village biome preset for " + message.id() + ".";
                    yield RecurrentComplexCommands.generationVillageBiome(source, message.id(), defaulted(message.extra(), "any"));
                }
                case STRUCTURE_TRANSFORM_SHOW ->
                {
                    status = "Transformer details sent to chat for " + message.id() + ".";
                    yield RecurrentComplexCommands.transformerShow(source, message.id());
                }
                case STRUCTURE_TRANSFORM_PRESET_BLEND ->
                {
                    if (!require(player, 4, "edit transformer metadata"))
                        yield 0;
                    status = "Applying blend transformer preset to " + message.id() + ".";
                    // Among the four transformer presets, only RUINS forwards a client value, an
                    // intensity that falls back to "medium"; the others pass a fixed empty
                    // argument.
                    yield RecurrentComplexCommands.transformerPreset(source, message.id(), RecurrentComplexCommands.TransformerPreset.BLEND, "");
                }
                case STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR ->
                {
                    if (!require(player, 4, "edit transformer metadata"))
                        yield 0;
                    status = "Applying natural-air transformer preset to " + message.id() + ".";
                    yield RecurrentComplexCommands.transformerPreset(source, message.id(), RecurrentComplexCommands.TransformerPreset.NATURAL_AIR, "");
                }
                case STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR ->
                {
                    if (!require(player, 4, "edit transformer metadata"))
                        yield 0;
                    status = "Applying preserve-air transformer preset to " + message.id() + ".";
                    yield RecurrentComplexCommands.transformerPreset(source, message.id(), RecurrentComplexCommands.TransformerPreset.PRESERVE_AIR, "");
                }
                case STRUCTURE_TRANSFORM_PRESET_RUINS ->
                {
                    if (!require(player, 4, "edit transformer metadata"))
                        yield 0;
                    status = "Applying ruins transformer preset to " + message.id() + ".";
                    yield RecurrentComplexCommands.transformerPreset(source, message.id(), RecurrentComplexCommands.TransformerPreset.RUINS, defaulted(message.extra(), "medium"));
                }
                case STRUCTURE_TRANSFORM_CLEAR ->
                {
                    if (!require(player, 4, "edit transformer metadata"))
                        yield 0;
                    status = "Clearing supported transformer metadata for " + message.id() + ".";
                    // A blank extra asks for the "all_supported" scope. Any other text is trimmed
                    // and forwarded as the scope.
                    yield RecurrentComplexCommands.transformerClear(source, message.id(), defaulted(message.extra(), "all_supported"));
                }
                case STRUCTURE_FLAG_ROTATABLE ->
                {
                    if (!require(player, 4, "edit structure metadata"))
                        yield 0;
                    // Boolean.parseBoolean yields true only for "true", ignoring case. "yes", "1",
                    // blank and null all give false, so a malformed flag clears it instead of
                    // failing.
                    boolean value = Boolean.parseBoolean(message.extra());
                    status = "Setting rotatable=" + value + " for " + message.id() + ".";
                    // metadataEdit receives a readable description and a function that changes the
                    // loaded root. The lambda captures the already parsed value, so the edit
                    // repeats exactly what the status text shows.
                    yield RecurrentComplexCommands.metadataEdit(source, message.id(), "set rotatable to " + value,
                            root -> LegacyStructureMetadataEditor.setFlag(root, "rotatable", value));
                }
                case STRUCTURE_FLAG_MIRRORABLE ->
                {
                    if (!require(player, 4, "edit structure metadata"))
                        yield 0;
                    boolean value = Boolean.parseBoolean(message.extra());
                    status = "Setting mirrorable=" + value + " for " + message.id() + ".";
                    yield RecurrentComplexCommands.metadataEdit(source, message.id(), "set mirrorable to " + value,
                            root -> LegacyStructureMetadataEditor.setFlag(root, "mirrorable", value));
                }
                case STRUCTURE_FLAG_BLOCKING ->
                {
                    if (!require(player, 4, "edit structure metadata"))
                        yield 0;
                    boolean value = Boolean.parseBoolean(message.extra());
                    status = "Setting blocking=" + value + " for " + message.id() + ".";
                    yield RecurrentComplexCommands.metadataEdit(source, message.id(), "set blocking to " + value,
                            root -> LegacyStructureMetadataEditor.setFlag(root, "blocking", value));
                }
                case STRUCTURE_COPY_TO_CONFIG ->
                {
                    if (!require(player, 4, "copy RC structures"))
                        yield 0;
                    // extra is the name of the editable copy and is not checked here. After a
                    // successful copy, the refresh below is built from this name.
                    status = "Copying " + message.id() + " to editable config structure " + message.extra() + ".";
                    yield RecurrentComplexCommands.copyStructureToConfig(source, message.id(), message.extra());
                }
                case STRUCTURE_METADATA_AUTHORS ->
                {
                    if (!require(player, 4, "edit structure metadata"))
                        yield 0;
                    status = "Updating authors for " + message.id() + ".";
                    // The description for authors and weblink includes the new text in quotes. The
                    // comment edit below uses only "set comment", whatever the text is.
                    yield RecurrentComplexCommands.metadataEdit(source, message.id(), "set authors to '" + message.extra() + "'",
                            root -> LegacyStructureMetadataEditor.setMetadataField(root, "authors", message.extra()));
                }
                case STRUCTURE_METADATA_COMMENT ->
                {
                    if (!require(player, 4, "edit structure metadata"))
                        yield 0;
                    status = "Updating comment for " + message.id() + ".";
                    yield RecurrentComplexCommands.metadataEdit(source, message.id(), "set comment",
                            root -> LegacyStructureMetadataEditor.setMetadataField(root, "comment", message.extra()));
                }
                case STRUCTURE_METADATA_WEBLINK ->
                {
                    if (!require(player, 4, "edit structure metadata"))
                        yield 0;
                    status = "Updating weblink for " + message.id() + ".";
                    yield RecurrentComplexCommands.metadataEdit(source, message.id(), "set weblink to '" + message.extra() + "'",
                            root -> LegacyStructureMetadataEditor.setMetadataField(root, "weblink", message.extra()));
                }
                case AUTHOR_COPY ->
                {
                    if (!require(player, 2, "copy RC selections"))
                        yield 0;
                    status = "Copying current selection.";
                    // Selection and clipboard actions need only level 2. Export needs 4.
                    yield RecurrentComplexCommands.copySelection(source);
                }
                case AUTHOR_PASTE_PREVIEW ->
                {
                    if (!require(player, 2, "preview clipboard pastes"))
                        yield 0;
                    status = "Previewing clipboard paste.";
                    // Paste preview shares origin and placementSettings with the structure and
                    // schematic previews, so rotate, mirror, raw and the explicit origin behave
                    // the same way.
                    yield RecurrentComplexCommands.previewClipboard(source, origin(message, player), placementSettings(message));
                }
                case AUTHOR_EXPORT_RCST ->
                {
                    if (!require(player, 4, "export RC structures"))
                        yield 0;
                    status = "Exporting current selection to RC structure.";
                    // The export name must be non-blank and is trimmed. A blank extra throws
                    // before the helper runs.
                    yield RecurrentComplexCommands.exportLegacy(source, requiredText(message.extra(), "RC structure id"));
                }
                case AUTHOR_EXPORT_SCHEM ->
                {
                    if (!require(player, 4, "export RC schematics"))
                        yield 0;
                    status = "Exporting current selection to schematic.";
                    yield RecurrentComplexCommands.exportSchematic(source, requiredText(message.extra(), "Schematic name"));
                }
                case AUTHOR_SELECTION_CLEAR ->
                {
                    if (!require(player, 2, "clear RC selections"))
                        yield 0;
                    status = "Clearing current selection.";
                    yield RecurrentComplexCommands.clearSelection(source);
                }
                case AUTHOR_SELECTION_EXPAND ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    // Each component is clamped to 0..64 after parsing. For example "100|-5|3"
                    // becomes 64, 0, 3. Shrink below uses the same limits.
                    int[] delta = parseTriplet(message.extra(), 0, 64);
                    status = "Expanding current selection.";
                    yield RecurrentComplexCommands.editSelection(source, "expanded", selection -> selection.expanded(delta[0], delta[1], delta[2]));
                }
                case AUTHOR_SELECTION_SHRINK ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    int[] delta = parseTriplet(message.extra(), 0, 64);
                    status = "Shrinking current selection.";
                    yield RecurrentComplexCommands.editSelection(source, "shrunk", selection -> selection.shrunk(delta[0], delta[1], delta[2]));
                }
                case AUTHOR_SELECTION_MOVE ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    // Moves may go either way, so the clamp range is -256..256. "300|-10|0"
                    // becomes 256, -10, 0.
                    int[] delta = parseTriplet(message.extra(), -256, 256);
                    status = "Moving current selection.";
                    yield RecurrentComplexCommands.editSelection(source, "moved", selection -> selection.moved(delta[0], delta[1], delta[2]));
                }
                case AUTHOR_SELECTION_SET_POS1 ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    // Coordinates are clamped to plus or minus 30,000,000. A value past the int
                    // range fails parsing instead of being clamped.
                    int[] pos = parseTriplet(message.extra(), -30_000_000, 30_000_000);
                    status = "Setting selection pos1.";
                    yield RecurrentComplexCommands.setSelectionPoint(source, 1, new BlockPos(pos[0], pos[1], pos[2]));
                }
                case AUTHOR_SELECTION_SET_POS2 ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    int[] pos = parseTriplet(message.extra(), -30_000_000, 30_000_000);
                    status = "Setting selection pos2.";
                    yield RecurrentComplexCommands.setSelectionPoint(source, 2, new BlockPos(pos[0], pos[1], pos[2]));
                }
                case AUTHOR_SELECTION_HERE_POS1 ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    status = "Setting selection pos1 to player position.";
                    // The point comes straight from the player's m_20183_, with no client input.
                    // HERE_POS2 does the same for the second point.
                    yield RecurrentComplexCommands.setSelectionPoint(source, 1, player.m_20183_());
                }
                case AUTHOR_SELECTION_HERE_POS2 ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    status = "Setting selection pos2 to player position.";
                    yield RecurrentComplexCommands.setSelectionPoint(source, 2, player.m_20183_());
                }
                case AUTHOR_SELECTION_LOOK_POS1 ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    status = "Setting selection pos1 from look ray.";
                    // The range must be finite and at least zero. This handler sets no upper
                    // bound.
                    yield RecurrentComplexCommands.setSelectionLookPoint(source, 1, parseRequiredNonNegativeDouble(message.extra(), "Look range"));
                }
                case AUTHOR_SELECTION_LOOK_POS2 ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    status = "Setting selection pos2 from look ray.";
                    yield RecurrentComplexCommands.setSelectionLookPoint(source, 2, parseRequiredNonNegativeDouble(message.extra(), "Look range"));
                }
                case AUTHOR_SELECTION_RESIZE ->
                {
                    if (!require(player, 2, "edit RC selections"))
                        yield 0;
                    // extra must be exactly face|amount, so "up|3" works. "up" or "up|3|1" throw.
                    // The amount is trimmed and parsed, and "up|" throws NumberFormatException,
                    // which the catch block reports. The face goes on untrimmed.
                    String[] parts = message.extra().split("\\|", -1);
                    if (parts.length != 2)
                        throw new IllegalArgumentException("Selection resize must be face|amount");
                    status = "Resizing current selection.";
                    yield RecurrentComplexCommands.resizeSelection(source, parts[0], Integer.parseInt(parts[1].trim()));
                }
                case AUTHOR_MARK_NEGATIVE_SPACE ->
                {
                    if (!require(player, 2, "paint RC marker blocks"))
                        yield 0;
                    status = "Painting negative-space markers.";
                    // Marker painting takes no arguments beyond the source; all four variants need
                    // level 2 and refresh the authoring view even when they fail.
                    yield RecurrentComplexCommands.markNegativeSpace(source);
                }
                case AUTHOR_MARK_NATURAL_AIR ->
                {
                    if (!require(player, 2, "paint RC marker blocks"))
                        yield 0;
                    status = "Painting natural-air markers.";
                    yield RecurrentComplexCommands.markNaturalAir(source);
                }
                case AUTHOR_MARK_NATURAL_FLOOR ->
                {
                    if (!require(player, 2, "paint RC marker blocks"))
                        yield 0;
                    status = "Painting natural-floor markers.";
                    yield RecurrentComplexCommands.markNaturalFloor(source);
                }
                case AUTHOR_MARK_SMART ->
                {
                    if (!require(player, 2, "paint RC marker blocks"))
                        yield 0;
                    status = "Smart-marking current selection.";
                    yield RecurrentComplexCommands.markSmartDefault(source);
                }
                case AUTHOR_SCRIPT_TARGET_SET ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    // Unlike the other script actions, the whole extra is the x|y|z target here,
                    // not an optional first line. The target is stored keyed by the player's
                    // m_20148_, and the case yields 1 without any command helper.
                    BlockPos target = parseBlockPos(message.extra());
                    LegacyScriptBlockAuthoring.setTarget(player.m_20148_(), target);
                    status = "Script marker target set to " + target.m_123344_() + ".";
                    yield 1;
                }
                case AUTHOR_SCRIPT_TARGET_HERE ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    BlockPos target = player.m_20183_();
                    LegacyScriptBlockAuthoring.setTarget(player.m_20148_(), target);
                    status = "Script marker target set to your position.";
                    yield 1;
                }
                case AUTHOR_SCRIPT_TARGET_LOOK ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    double range = parseRequiredNonNegativeDouble(message.extra(), "Script look range");
                    // The target is computed by LegacyAuthoringTools from the player's m_20299_ at
                    // 1.0F, m_20154_ and the parsed non-negative range, then stored the same way
                    // as the other two target setters.
                    BlockPos target = LegacyAuthoringTools.floatingSelectionPosition(player.m_20299_(1.0F), player.m_20154_(), range);
                    LegacyScriptBlockAuthoring.setTarget(player.m_20148_(), target);
                    status = "Script marker target set from look ray to " + target.m_123344_() + ".";
                    yield 1;
                }
                case AUTHOR_SCRIPT_SHOW ->
                {
                    status = "Script marker summary sent to chat.";
                    // No permission gate. The target comes from an optional first line of extra,
                    // or else from the stored target for this player.
                    yield RecurrentComplexCommands.scriptShow(source, scriptTarget(message, player));
                }
                case AUTHOR_SCRIPT_COMMAND_SET ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    status = "Setting command script marker.";
                    // The command text is whatever follows the optional target line. It must be
                    // non-blank and is trimmed.
                    yield RecurrentComplexCommands.scriptCommandSet(source, scriptTarget(message, player), requiredText(scriptPayload(message), "Command script command"));
                }
                case AUTHOR_SCRIPT_COMMAND_ADD ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    // The payload itself must hold weight newline expression. scriptTarget treats
                    // any newline in extra as the end of a target line, so extra must hold three
                    // lines: x|y|z, then the weight, then the expression.
                    WeightedExpression weighted = parseWeightedExpression(scriptPayload(message), "Command script");
                    status = "Adding weighted command script entry.";
                    // scriptCommandAdd takes the weight before the expression, the reverse of the
                    // biome and dimension helpers above.
                    yield RecurrentComplexCommands.scriptCommandAdd(source, scriptTarget(message, player), weighted.weight(), weighted.expression());
                }
                case AUTHOR_SCRIPT_COMMAND_CLEAR ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    status = "Clearing command script entries.";
                    yield RecurrentComplexCommands.scriptCommandClear(source, scriptTarget(message, player));
                }
                case AUTHOR_SCRIPT_STRUCTURE_SET ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    status = "Setting structure spawner marker.";
                    yield RecurrentComplexCommands.scriptStructureSet(source, scriptTarget(message, player), requiredText(scriptPayload(message), "Child structure id"));
                }
                case AUTHOR_SCRIPT_STRUCTURE_SHIFT ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    // The spawner shift reads x|y|z from the payload after the optional target
                    // line, with the same exact three-part rule as the generation shift.
                    int[] shift = parseShift(scriptPayload(message));
                    status = "Updating structure spawner shift.";
                    yield RecurrentComplexCommands.scriptStructureShift(source, scriptTarget(message, player), shift[0], shift[1], shift[2]);
                }
                case AUTHOR_SCRIPT_STRUCTURE_FRONT ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    status = "Updating structure spawner front.";
                    yield RecurrentComplexCommands.scriptStructureFront(source, scriptTarget(message, player), defaulted(scriptPayload(message), "north"));
                }
                case AUTHOR_SCRIPT_STRUCTURE_TRANSFORM ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    // The payload must be rotation|mirror. For example "1|true" gives rotation 1
                    // with mirroring on.
                    ScriptTransform transform = parseScriptTransform(scriptPayload(message));
                    status = "Updating structure spawner transform.";
                    yield RecurrentComplexCommands.scriptStructureTransform(source, scriptTarget(message, player), transform.rotation(), transform.mirror());
                }
                case AUTHOR_SCRIPT_TRIGGER_SPAWN ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    status = "Updating script spawn trigger flag.";
                    // The trigger flag follows Boolean.parseBoolean, so any payload other than
                    // "true" turns the spawn trigger off; the redstone case below behaves the
                    // same.
                    yield RecurrentComplexCommands.scriptTrigger(source, scriptTarget(message, player), LegacyScriptBlockAuthoring.Trigger.SPAWN, Boolean.parseBoolean(scriptPayload(message)));
                }
                case AUTHOR_SCRIPT_TRIGGER_REDSTONE ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    status = "Updating script redstone trigger flag.";
                    yield RecurrentComplexCommands.scriptTrigger(source, scriptTarget(message, player), LegacyScriptBlockAuthoring.Trigger.REDSTONE, Boolean.parseBoolean(scriptPayload(message)));
                }
                case AUTHOR_SCRIPT_CLEAR_MARKER ->
                {
                    if (!require(player, 2, "edit RC script markers"))
                        yield 0;
                    status = "Clearing script marker.";
                    yield RecurrentComplexCommands.scriptClearMarker(source, scriptTarget(message, player));
                }
            };
            // Only reached when no exception was thrown. Helpers signal failure with 0 or less, so
            // a yield of 0 from a refused require also counts as failure.
            success = result > 0;
        }
        catch (Exception e)
        {
            // Every failure lands here, including bare Integer.parseInt errors and the
            // IllegalArgumentExceptions from the parse helpers. The same exception text goes to
            // chat through m_81352_ and into the status, and success stays false.
            source.m_81352_(Component.m_237113_("RC browser action failed: " + e.getMessage()));
            status = "Action failed: " + e.getMessage();
        }
        // Only a case that sets no status, in practice a require refusal, reaches the fallback.
        // Which fallback text is chosen depends on success.
        if (status.isBlank())
            status = success ? "Action completed." : "Action did not complete; see chat.";
        // The status is always sent first, so the client gets the result before any refreshed
        // listing.
        RCNetwork.sendBrowserStatus(player, new BrowserStatusMessage(success, status));
        // After a successful copy, the refresh does not reuse the original message. It builds a
        // new REFRESH message for the STRUCTURES tab from extra, the name of the new copy.
        if (message.action() == BrowserActionMessage.Action.STRUCTURE_COPY_TO_CONFIG && success)
            sendRefresh(player, new BrowserActionMessage(BrowserActionMessage.Action.REFRESH, BrowserRequestMessage.Tab.STRUCTURES, message.extra(), "", message.rotate(), message.mirror(), message.raw(), message.explicitOrigin(), message.origin(), message.extra(), 1));
        else if (message.action() == BrowserActionMessage.Action.SCHEMATIC_CONVERT && success)
            sendRefresh(player, new BrowserActionMessage(BrowserActionMessage.Action.REFRESH, BrowserRequestMessage.Tab.STRUCTURES, message.extra(), "", message.rotate(), message.mirror(), message.raw(), message.explicitOrigin(), message.origin(), message.extra(), 1));
        else if (refreshesSelectedStructure(message.action()) && success)
            sendRefresh(player, message);
        else if (refreshesAuthoring(message.action()))
            sendRefresh(player, message);
    }

    /**
     * Turns an action message into a browser request from its tab, filter, page and id, then
     * answers it through the same LegacyBrowserData path that handleRequest uses.
     */
    private static void sendRefresh(ServerPlayer player, BrowserActionMessage message)
    {
        RCNetwork.sendBrowserResponse(player, LegacyBrowserData.response(new BrowserRequestMessage(message.tab(), message.filter(), message.page(), message.id()), player));
    }

    /**
     * Returns true when the player's m_20310_ check passes for the level. Otherwise it tells the
     * player in chat which level is needed for which action and returns false, and the calling
     * case then yields 0.
     */
    private static boolean require(ServerPlayer player, int permissionLevel, String action)
    {
        if (player.m_20310_(permissionLevel))
            return true;
        player.m_213846_(Component.m_237113_("You need permission level " + permissionLevel + " to " + action + "."));
        return false;
    }

    private static BlockPos origin(BrowserActionMessage message, ServerPlayer player)
    {
        // An explicit origin from the client wins. Otherwise the position comes from the player's
        // m_20183_ through m_5484_ with the player's m_6350_ and a step of 2.
        return message.explicitOrigin() ? message.origin() : player.m_20183_().m_5484_(player.m_6350_(), 2);
    }

    private static LegacyPlacementSettings placementSettings(BrowserActionMessage message)
    {
        // The raw flag picks RAW mode; otherwise placement uses COMPATIBILITY. The rotate and
        // mirror values are turned into a transform by LegacyPlacementTransform.from.
        LegacyPlacementSettings.Mode mode = message.raw() ? LegacyPlacementSettings.Mode.RAW : LegacyPlacementSettings.Mode.COMPATIBILITY;
        return new LegacyPlacementSettings(mode, LegacyPlacementTransform.from(message.rotate(), message.mirror()));
    }

    private static boolean refreshesSelectedStructure(BrowserActionMessage.Action action)
    {
        // Lists the structure actions after which the selected structure is reloaded on success.
        // Previews, check, audit, random, copy and conversion are left out; copy and conversion
        // have their own refresh branches in handleAction.
        return switch (action)
        {
            case STRUCTURE_GEN_VALIDATE, STRUCTURE_GEN_CLEAR, STRUCTURE_GEN_PRESET_SURFACE, STRUCTURE_GEN_PRESET_UNDERGROUND, STRUCTURE_GEN_PRESET_NETHER_SURFACE, STRUCTURE_GEN_PRESET_SAPLING, STRUCTURE_GEN_PRESET_DECORATION, STRUCTURE_GEN_SHIFT, STRUCTURE_NATURAL_CATEGORY, STRUCTURE_NATURAL_WEIGHT,
                 STRUCTURE_NATURAL_BASELINE, STRUCTURE_NATURAL_DIMENSION, STRUCTURE_SAPLING_WEIGHT, STRUCTURE_DECORATION_WEIGHT, STRUCTURE_EXPR_SHOW, STRUCTURE_DEPENDENCY_EXPRESSION, STRUCTURE_NATURAL_BIOME_CLEAR, STRUCTURE_NATURAL_BIOME_ALLOW, STRUCTURE_NATURAL_BIOME_DENY, STRUCTURE_NATURAL_BIOME_WEIGHT, STRUCTURE_NATURAL_DIMENSION_CLEAR,
                 STRUCTURE_NATURAL_DIMENSION_ADD, STRUCTURE_DECORATION_BIOME_CLEAR, STRUCTURE_DECORATION_BIOME_ALLOW, STRUCTURE_DECORATION_BIOME_DENY, STRUCTURE_DECORATION_BIOME_WEIGHT, STRUCTURE_DECORATION_DIMENSION, STRUCTURE_DECORATION_DIMENSION_CLEAR, STRUCTURE_DECORATION_DIMENSION_ADD, STRUCTURE_VILLAGE_BIOME_EXPRESSION,
                 STRUCTURE_GEN_PRESET_VILLAGE, STRUCTURE_VILLAGE_FRONT, STRUCTURE_VILLAGE_SHIFT, STRUCTURE_VILLAGE_WEIGHT, STRUCTURE_VILLAGE_CAP, STRUCTURE_VILLAGE_BIOME, STRUCTURE_TRANSFORM_SHOW, STRUCTURE_TRANSFORM_PRESET_BLEND, STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR, STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR,
                 STRUCTURE_TRANSFORM_PRESET_RUINS, STRUCTURE_TRANSFORM_CLEAR, STRUCTURE_FLAG_ROTATABLE, STRUCTURE_FLAG_MIRRORABLE, STRUCTURE_FLAG_BLOCKING, STRUCTURE_METADATA_AUTHORS, STRUCTURE_METADATA_COMMENT, STRUCTURE_METADATA_WEBLINK -> true;
            default -> false;
        };
    }

    private static String defaulted(String value, String fallback)
    {
        // Null or blank gives the fallback; anything else is trimmed. So "  desert " becomes
        // "desert" and "   " becomes the fallback.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static WeightedExpression parseWeightedExpression(String extra, String field)
    {
        // The split stops at the first newline, so an expression may itself contain further
        // newlines. With no newline, or a null extra, there are fewer than two parts and the rule
        // is rejected.
        String[] parts = extra == null ? new String[0] : extra.split("\\n", 2);
        if (parts.length != 2)
            throw new IllegalArgumentException(field + " rule must be weight plus expression");
        // The weight is checked before the expression, so for input "x\n" the error names the
        // weight, not the blank expression.
        return new WeightedExpression(parseRequiredNonNegativeDouble(parts[0], field + " weight"), requiredText(parts[1], field + " expression"));
    }

    /**
     * Holds the non-negative weight and the trimmed, non-blank expression parsed from one rule
     * string.
     */
    private record WeightedExpression(double weight, String expression)
    {
    }

    private static int[] parseShift(String extra)
    {
        // Needs exactly three parts. The -1 limit keeps empty trailing parts, so "1|2|" has three
        // parts and then fails parsing on the empty third.
        String[] parts = extra == null ? new String[0] : extra.split("\\|", -1);
        if (parts.length != 3)
            throw new IllegalArgumentException("Generation shift must be x|y|z");
        // Each part is trimmed before parsing, so "0| -2 |1" gives 0, -2, 1. Values are not
        // clamped, unlike parseTriplet.
        return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())};
    }

    private static int[] parseTriplet(String extra, int min, int max)
    {
        // Uses the same exact three-part split rule as parseShift, but every value is then clamped
        // to the caller's range.
        String[] parts = extra == null ? new String[0] : extra.split("\\|", -1);
        if (parts.length != 3)
            throw new IllegalArgumentException("Expected x|y|z values");
        // Parsing comes before clamping, so text beyond the int range throws NumberFormatException
        // instead of being clamped.
        return new int[]{
                clamp(Integer.parseInt(parts[0].trim()), min, max),
                clamp(Integer.parseInt(parts[1].trim()), min, max),
                clamp(Integer.parseInt(parts[2].trim()), min, max)
        };
    }

    private static int clamp(int value, int min, int max)
    {
        // Keeps value within min..max. For example clamp(-5, 0, 64) is 0 and clamp(70, 0, 64) is
        // 64. The callers here always pass min no greater than max.
        return Math.max(min, Math.min(max, value));
    }

    private static boolean refreshesAuthoring(BrowserActionMessage.Action action)
    {
        // Lists the actions after which the authoring view is refreshed even when they fail. It
        // includes confirm, cancel and undo, and every AUTHOR_ action handled in the switch above.
        return switch (action)
        {
            case CONFIRM, CANCEL, UNDO, AUTHOR_COPY, AUTHOR_PASTE_PREVIEW, AUTHOR_EXPORT_RCST, AUTHOR_EXPORT_SCHEM, AUTHOR_SELECTION_CLEAR, AUTHOR_SELECTION_EXPAND, AUTHOR_SELECTION_SHRINK, AUTHOR_SELECTION_MOVE,
                 AUTHOR_SELECTION_SET_POS1, AUTHOR_SELECTION_SET_POS2, AUTHOR_SELECTION_HERE_POS1, AUTHOR_SELECTION_HERE_POS2, AUTHOR_SELECTION_LOOK_POS1, AUTHOR_SELECTION_LOOK_POS2, AUTHOR_SELECTION_RESIZE,
                 AUTHOR_MARK_NEGATIVE_SPACE, AUTHOR_MARK_NATURAL_AIR, AUTHOR_MARK_NATURAL_FLOOR, AUTHOR_MARK_SMART, AUTHOR_SCRIPT_TARGET_SET, AUTHOR_SCRIPT_TARGET_HERE, AUTHOR_SCRIPT_TARGET_LOOK, AUTHOR_SCRIPT_SHOW,
                 AUTHOR_SCRIPT_COMMAND_SET, AUTHOR_SCRIPT_COMMAND_ADD, AUTHOR_SCRIPT_COMMAND_CLEAR, AUTHOR_SCRIPT_STRUCTURE_SET, AUTHOR_SCRIPT_STRUCTURE_SHIFT, AUTHOR_SCRIPT_STRUCTURE_FRONT, AUTHOR_SCRIPT_STRUCTURE_TRANSFORM,
                 AUTHOR_SCRIPT_TRIGGER_SPAWN, AUTHOR_SCRIPT_TRIGGER_REDSTONE, AUTHOR_SCRIPT_CLEAR_MARKER -> true;
            default -> false;
        };
    }

    // Script actions may prefix their payload with an "x|y|z" target line; otherwise the stored target is used.
    private static BlockPos scriptTarget(BrowserActionMessage message, ServerPlayer player)
    {
        // Splits at the first newline only. "10|64|-3\nsay hi" gives a target line and a payload;
        // text with no newline keeps the stored target.
        String[] parts = message.extra() == null ? new String[0] : message.extra().split("\\n", 2);
        // A first line that is not a valid x|y|z throws here, and the action fails before its
        // helper runs.
        if (parts.length > 1)
            return parseBlockPos(parts[0]);
        // The stored target, or the default LegacyScriptBlockAuthoring picks for this player, is
        // used when extra has no target line.
        return LegacyScriptBlockAuthoring.targetOrDefault(player);
    }

    private static String scriptPayload(BrowserActionMessage message)
    {
        String[] parts = message.extra() == null ? new String[0] : message.extra().split("\\n", 2);
        // Mirrors scriptTarget's split. With a target line, only the text after the first newline
        // is the payload; otherwise the whole extra is, including null.
        return parts.length > 1 ? parts[1] : message.extra();
    }

    private static BlockPos parseBlockPos(String text)
    {
        // Coordinates are clamped to plus or minus 30,000,000 per axis before the BlockPos is
        // built.
        int[] pos = parseTriplet(text, -30_000_000, 30_000_000);
        return new BlockPos(pos[0], pos[1], pos[2]);
    }

    private static ScriptTransform parseScriptTransform(String extra)
    {
        // Needs exactly rotation|mirror. Rotation must parse as an integer, but this method does
        // not limit its range.
        String[] parts = extra == null ? new String[0] : extra.split("\\|", -1);
        if (parts.length != 2)
            throw new IllegalArgumentException("Script transform must be rotation|mirror");
        // Like the flag cases, the mirror part is true only for "true", ignoring case; any other
        // text gives false.
        return new ScriptTransform(parseRequiredInt(parts[0], "Script rotation"), Boolean.parseBoolean(parts[1]));
    }

    /**
     * Holds the parsed rotation integer and mirror flag for scriptStructureTransform.
     */
    private record ScriptTransform(int rotation, boolean mirror)
    {
    }

    /**
     * Shared base check for the parsers below. Null or blank throws with the field name, and the
     * returned text is always trimmed.
     */
    static String requiredText(String value, String field)
    {
        if (value == null || value.isBlank())
            throw new IllegalArgumentException(field + " must not be blank");
        return value.trim();
    }

    static int parseRequiredInt(String value, String field)
    {
        // Blank input fails with "must not be blank" before parsing, so the integer error appears
        // only for non-blank text that is not a number.
        String text = requiredText(value, field);
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            // Turns a NumberFormatException into a message that names the field. " 12 " parses to
            // 12, while "1.5" fails.
            throw new IllegalArgumentException(field + " must be an integer");
        }
    }

    static int parseRequiredNonNegativeInt(String value, String field)
    {
        // Builds on parseRequiredInt, so blank and non-integer input keep their own messages; only
        // a parsed value below zero gets this one.
        int parsed = parseRequiredInt(value, field);
        if (parsed < 0)
            throw new IllegalArgumentException(field + " must be non-negative");
        return parsed;
    }

    static double parseRequiredNonNegativeDouble(String value, String field)
    {
        // Trimmed, non-blank text is required first, with the same blank message as the other
        // parsers.
        String text = requiredText(value, field);
        try
        {
            // Double.parseDouble accepts forms like "1e3" (1000.0) and also "NaN" and "Infinity",
            // which the finiteness check below rejects.
            double parsed = Double.parseDouble(text);
            // These IllegalArgumentExceptions are not NumberFormatExceptions, so the catch below
            // does not replace them and their specific messages reach the caller.
            if (!Double.isFinite(parsed))
                throw new IllegalArgumentException(field + " must be finite");
            if (parsed < 0.0D)
                throw new IllegalArgumentException(field + " must be non-negative");
            return parsed;
        }
        catch (NumberFormatException e)
        {
            // Only text that Double.parseDouble cannot read gets this generic message naming the
            // field.
            throw new IllegalArgumentException(field + " must be a number");
        }
    }
}
