package elvinor.reccomplex.commands;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.network.chat.Component;

/**
 * Builds the Brigadier subtrees for the structure commands. Placement options exist twice: as
 * fixed branches and as a hand parser over a greedy "tail" argument. Both must accept the same
 * option grammar and map each combination to the same settings.
 */
public final class RecurrentComplexCommands
{
    private static LiteralArgumentBuilder<CommandSourceStack> previewCommand()
    {
        // The predicate is set only on the "preview" root. Children such as the paste subtree have
        // no check of their own and are gated only while attached below this node.
        LiteralArgumentBuilder<CommandSourceStack> preview = Commands.<CommandSourceStack>m_82127_("preview").requires(source -> source.m_6761_(2));
        LiteralArgumentBuilder<CommandSourceStack> place = Commands.<CommandSourceStack>m_82127_("place").then(
                Commands.<String>m_82129_("tail", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> previewPlaceTail(context.getSource(), StringArgumentType.getString(context, "tail")))
        );
        return preview.then(place).then(previewPasteCommand());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> previewPasteCommand()
    {
        // Paste offers plain, raw, mirror and rotate [mirror], but no "mirror raw" or "rotate
        // raw". Every transformed paste uses COMPATIBILITY mode.
        LiteralArgumentBuilder<CommandSourceStack> paste = Commands.<CommandSourceStack>m_82127_("paste")
                .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), LegacyPlacementSettings.compatibility()))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), LegacyPlacementSettings.raw())))
                .then(Commands.<CommandSourceStack>m_82127_("mirror")
                        .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true))));
        paste.then(Commands.<CommandSourceStack>m_82127_("rotate").then(
                Commands.<Integer>m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                        .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)))
                        .then(Commands.<CommandSourceStack>m_82127_("mirror")
                                .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true))))
        ));
        // Under "at", the position comes first and the same option set follows. The default paste
        // position comes from currentPlayerBlockPos.
        paste.then(Commands.<CommandSourceStack>m_82127_("at").then(
                Commands.<Coordinates>m_82129_("pos", BlockPosArgument.m_118239_())
                        .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), LegacyPlacementSettings.compatibility()))
                        .then(Commands.<CommandSourceStack>m_82127_("raw")
                                .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), LegacyPlacementSettings.raw())))
                        .then(Commands.<CommandSourceStack>m_82127_("mirror")
                                .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true))))
                        .then(Commands.<CommandSourceStack>m_82127_("rotate").then(
                                Commands.<Integer>m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                                        .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)))
                                        .then(Commands.<CommandSourceStack>m_82127_("mirror")
                                                .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true))))
                        ))
        ));
        return paste;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> undoCommand()
    {
        // "undo" alone runs undoLatest. "show" and "clear" are separate subcommands, and all three
        // share one predicate.
        return Commands.<CommandSourceStack>m_82127_("undo")
                .requires(source -> source.m_6761_(2))
                .executes(context -> undoLatest(context.getSource()))
                .then(Commands.<CommandSourceStack>m_82127_("show").executes(context -> showUndo(context.getSource())))
                .then(Commands.<CommandSourceStack>m_82127_("clear").executes(context -> clearUndo(context.getSource())));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> placeCommand(String literal)
    {
        RequiredArgumentBuilder<CommandSourceStack, String> id = Commands.<String>m_82129_("id", StringArgumentType.word())
                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), LegacyPlacementSettings.compatibility()));
        // A bare "raw" uses LegacyPlacementSettings.raw(), while raw combined with mirror or
        // rotate goes through transformedSettings with Mode.RAW. The tail parser makes the same
        // split.
        id.then(Commands.<CommandSourceStack>m_82127_("raw")
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), LegacyPlacementSettings.raw())));
        id.then(Commands.<CommandSourceStack>m_82127_("mirror")
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true)))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.RAW, 0, true)))));

        // The rotation node is built separately so it can carry its own raw and mirror children
        // before it is attached under "rotate". Mirror follows rotate, never the other way round.
        RequiredArgumentBuilder<CommandSourceStack, Integer> rotation = Commands.<Integer>m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)));
        rotation.then(Commands.<CommandSourceStack>m_82127_("raw")
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.RAW, IntegerArgumentType.getInteger(context, "quarter_turns"), false))));
        rotation.then(Commands.<CommandSourceStack>m_82127_("mirror")
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true)))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.RAW, IntegerArgumentType.getInteger(context, "quarter_turns"), true)))));
        id.then(Commands.<CommandSourceStack>m_82127_("rotate").then(rotation));
        id.then(Commands.<CommandSourceStack>m_82127_("at").then(placeLegacyAtPositionCommand()));
        // The literal is both the node name and the command name echoed in usage messages, so
        // errors show whichever name the user typed.
        return Commands.<CommandSourceStack>m_82127_(literal)
                .requires(source -> source.m_6761_(2))
                .then(id)
                .then(Commands.<String>m_82129_("tail", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> placeLegacyTail(context.getSource(), StringArgumentType.getString(context, "tail"), literal))
                );
    }

    /**
     * Every executor here reads the "id" argument from the context. This subtree may only be
     * attached below an "id" node; elsewhere Brigadier throws IllegalArgumentException when the
     * command runs.
     */
    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, ?> placeLegacyAtPositionCommand()
    {
        RequiredArgumentBuilder<CommandSourceStack, net.minecraft.commands.arguments.coordinates.Coordinates> pos = Commands.<Coordinates>m_82129_("pos", BlockPosArgument.m_118239_())
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), LegacyPlacementSettings.compatibility()));
        pos.then(Commands.<CommandSourceStack>m_82127_("raw")
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), LegacyPlacementSettings.raw())));
        pos.then(Commands.<CommandSourceStack>m_82127_("mirror")
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true)))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.RAW, 0, true)))));

        RequiredArgumentBuilder<CommandSourceStack, Integer> rotation = Commands.<Integer>m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)));
        rotation.then(Commands.<CommandSourceStack>m_82127_("raw")
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.RAW, IntegerArgumentType.getInteger(context, "quarter_turns"), false))));
        rotation.then(Commands.<CommandSourceStack>m_82127_("mirror")
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true)))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.RAW, IntegerArgumentType.getInteger(context, "quarter_turns"), true)))));
        pos.then(Commands.<CommandSourceStack>m_82127_("rotate").then(rotation));
        return pos;
    }

    private static int placeLegacyTail(
            CommandSourceStack source,
            String tail,
            String commandName
    ) throws CommandSyntaxException
    {
        ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(source, tail, commandName);
        if (parsed == null)
        {
            // The parser has already sent the error to the source. Returning 0 reports the command
            // as not successful.
            return 0;
        }
        // The structured branches and this tail path end in the same two calls, so both paths
        // place the same way.
        return parsed.explicitTarget()
                ? placeLegacyAt(source, parsed.id(), parsed.target(), parsed.settings())
                : placeLegacy(source, parsed.id(), parsed.settings());
    }

    // Parses the free-form "<id> [options...]" tail; returns null after reporting an error to the source.
    private static ParsedPlaceLegacyTail parsePlaceLegacyTail(
            CommandSourceStack source,
            String tail,
            String commandName
    ) throws CommandSyntaxException
    {
        StringReader reader = new StringReader(tail);
        skipWhitespace(reader);
        String id = readWhitespaceToken(reader);
        // readWhitespaceToken returns an empty string when only whitespace was left, so a blank
        // tail ends here.
        if (id.isBlank())
        {
            return invalidPlaceLegacyTail(source, "Missing structure id.", commandName);
        }
        // The target passed here is only a placeholder. With explicitTarget false, placeLegacyTail
        // ignores it and calls placeLegacy instead of placeLegacyAt.
        return parsePlaceLegacyTailOptions(source, id, reader, net.minecraft.core.BlockPos.f_121853_, false, commandName);
    }

    private static ParsedPlaceLegacyTail parsePlaceLegacyTailOptions(
            CommandSourceStack source,
            String id,
            StringReader reader,
            net.minecraft.core.BlockPos target,
            boolean explicitTarget,
            String commandName
    ) throws CommandSyntaxException
    {
        skipWhitespace(reader);
        if (!reader.canRead())
        {
            // With no options after the id (and optional position), the default is compatibility
            // settings.
            return new ParsedPlaceLegacyTail(id, target, explicitTarget, LegacyPlacementSettings.compatibility());
        }

        // Lowercasing with Locale.ROOT makes option words case-insensitive without locale rules.
        // Under a Turkish locale, for example, "RAW" would otherwise not fold to "raw".
        String option = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
        return switch (option)
        {
            case "raw" -> ensureNoTrailingPlaceLegacyOption(source, reader, commandName)
                    ? new ParsedPlaceLegacyTail(id, target, explicitTarget, LegacyPlacementSettings.raw())
                    : null;
            case "rotate" -> parsePlaceLegacyRotateOptions(source, id, reader, target, explicitTarget, commandName);
            case "mirror" -> parsePlaceLegacyMirrorOptions(source, id, reader, target, explicitTarget, commandName);
            // "at" is the only option that recurses, so the position must come before raw, mirror
            // or rotate. A second "at" replaces the first target, because the recursion keeps only
            // the latest one.
            case "at" ->
            {
                skipWhitespace(reader);
                // Malformed coordinates throw CommandSyntaxException here rather than going
                // through invalidPlaceLegacyTail. This is why the parse methods declare the
                // exception.
                net.minecraft.commands.arguments.coordinates.Coordinates coordinates = BlockPosArgument.m_118239_().parse(reader);
                // Coordinates are turned into a concrete BlockPos before recursing, so later steps
                // never see relative forms.
                yield parsePlaceLegacyTailOptions(source, id, reader, coordinates.m_119568_(source), true, commandName);
            }
            default -> invalidPlaceLegacyTail(source, "Unknown place option '" + option + "'.", commandName);
        };
    }

    private static ParsedPlaceLegacyTail parsePlaceLegacyMirrorOptions(
            CommandSourceStack source,
            String id,
            StringReader reader,
            net.minecraft.core.BlockPos target,
            boolean explicitTarget,
            String commandName
    )
    {
        skipWhitespace(reader);
        if (!reader.canRead())
        {
            return new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true));
        }

        String option = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
        // After mirror, only "raw" may follow. "mirror rotate 1" is rejected, so rotation must be
        // written first.
        if (!"raw".equals(option))
        {
            return invalidPlaceLegacyTail(source, "Unknown mirror option '" + option + "'.", commandName);
        }
        return ensureNoTrailingPlaceLegacyOption(source, reader, commandName)
                ? new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.RAW, 0, true))
                : null;
    }

    private static ParsedPlaceLegacyTail parsePlaceLegacyRotateOptions(
            CommandSourceStack source,
            String id,
            StringReader reader,
            net.minecraft.core.BlockPos target,
            boolean explicitTarget,
            String commandName
    ) throws CommandSyntaxException
    {
        skipWhitespace(reader);
        if (!reader.canRead())
        {
            return invalidPlaceLegacyTail(source, "Missing rotation quarter turns.", commandName);
        }

        // readInt throws CommandSyntaxException for a token that is not a number. The range check
        // below only handles numbers it could read.
        int quarterTurns = reader.readInt();
        // Same 0..3 bound as IntegerArgumentType.integer(0, 3) in the fixed branches. With these
        // bounds, "rotate 4" fails the same way on both paths.
        if (quarterTurns < 0 || quarterTurns > 3)
        {
            return invalidPlaceLegacyTail(source, "Rotation quarter turns must be between 0 and 3.", commandName);
        }

        skipWhitespace(reader);
        if (!reader.canRead())
        {
            return new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, quarterTurns, false));
        }

        String option = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
        if ("raw".equals(option))
        {
            return ensureNoTrailingPlaceLegacyOption(source, reader, commandName)
                    ? new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.RAW, quarterTurns, false))
                    : null;
        }
        if ("mirror".equals(option))
        {
            skipWhitespace(reader);
            if (!reader.canRead())
            {
                return new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, quarterTurns, true));
            }

            String mirrorOption = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
            if (!"raw".equals(mirrorOption))
            {
                return invalidPlaceLegacyTail(source, "Unknown rotated mirror option '" + mirrorOption + "'.", commandName);
            }
            return ensureNoTrailingPlaceLegacyOption(source, reader, commandName)
                    ? new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.RAW, quarterTurns, true))
                    : null;
        }
        return invalidPlaceLegacyTail(source, "Unknown rotate option '" + option + "'.", commandName);
    }

    /**
     * raw is always the last word of a combination. Any further text is reported together with the
     * full usage, and the caller returns null.
     */
    private static boolean ensureNoTrailingPlaceLegacyOption(
            CommandSourceStack source,
            StringReader reader,
            String commandName
    )
    {
        skipWhitespace(reader);
        if (!reader.canRead())
        {
            return true;
        }

        source.m_81352_(Component.m_237113_("Unexpected place argument '" + reader.getRemaining() + "'. Usage: /rc " + commandName + " <id> [raw|mirror [raw]|rotate <0-3> [raw|mirror [raw]]|at <x y z> ...]"));
        return false;
    }

    private static ParsedPlaceLegacyTail invalidPlaceLegacyTail(
            CommandSourceStack source,
            String detail,
            String commandName
    )
    {
        // The short usage line is used for a missing or unknown word. The full grammar is printed
        // only for trailing text.
        source.m_81352_(Component.m_237113_(detail + " Usage: /rc " + commandName + " <id> [raw|mirror|rotate|at]."));
        return null;
    }

    private static void skipWhitespace(StringReader reader)
    {
        while (reader.canRead() && Character.isWhitespace(reader.peek()))
        {
            reader.skip();
        }
    }

    /**
     * Reads up to the next whitespace or the end of input. The result is empty when the cursor is
     * already at whitespace or at the end. Callers skip whitespace first, so a readable position
     * gives a non-empty token.
     */
    private static String readWhitespaceToken(StringReader reader)
    {
        int start = reader.getCursor();
        while (reader.canRead() && !Character.isWhitespace(reader.peek()))
        {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    /**
     * explicitTarget alone decides whether target is used. When it is false, target holds only the
     * placeholder from parsePlaceLegacyTail.
     */
    private record ParsedPlaceLegacyTail(
            String id,
            net.minecraft.core.BlockPos target,
            boolean explicitTarget,
            LegacyPlacementSettings settings
    )
    {
    }

}
