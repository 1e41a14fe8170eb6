/*
 * Client screen that lets a player page through the server's structure and schematic lists,
 * inspect one entry, and send preview, placement, authoring and generation-metadata actions back
 * to the server. Every user change leaves through one of two methods. requestPage sends a
 * BrowserRequestMessage of tab, filter, page and selected id. sendAction checks typed fields
 * locally, packs them into a text payload with extraForAction and sends a BrowserActionMessage.
 * The server's answer arrives in acceptResponse, which stores the reply, copies server values into
 * the String fields and rebuilds every widget through m_7856_, or in acceptStatus, which only
 * replaces the status line. Typed values live in String fields that survive rebuilds, while each
 * EditBox field is non-null only while its page is built.
 */
package elvinor.reccomplex.client;

import elvinor.reccomplex.legacy.LegacySchematicLibrary;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import elvinor.reccomplex.network.BrowserStatusMessage;
import elvinor.reccomplex.network.RCNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;

/**
 * The screen is created with no arguments and starts from the field defaults below. Nothing from
 * the server is shown until m_7856_ sends the first request and acceptResponse applies the reply.
 */
public final class RCStructureBrowserScreen extends Screen {
    /**
     * Option lists are walked in this order by cycleOption and matched exactly by validateOption,
     * so reordering changes which value a cycle button picks next, and adding an entry here is
     * what lets validation accept it. For example, generationCategory "ultrarare" cycles back to
     * "decoration". A server value missing from the list, loaded by syncGenerationEditState, fails
     * validation until it is cycled, and cycling lands on the first entry.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOMES = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    /**
     * Used both for the village front and for the script spawner front (scriptFront), so both
     * cycle buttons step north, east, south, west and wrap.
     */
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    /**
     * Faces the one-face resize can target. selectionResizeFace must be one of these for
     * AUTHOR_SELECTION_RESIZE to validate.
     */
    private static final List<String> SELECTION_RESIZE_FACES = List.of("west", "east", "down", "up", "north", "south");
    /**
     * Tabs of the expression editor, built in this order by addExpressionControls. The switches
     * there and in renderGenerationEditor treat any value other than natural, decoration or
     * village as dependency.
     */
    private static final List<String> EXPRESSION_MODES = List.of("dependency", "natural", "decoration", "village");

    /**
     * Request state sent by requestPage. acceptResponse overwrites tab, filter, page and
     * selectedId with the values echoed in each reply, so the server's view replaces anything set
     * locally. page counts from 1.
     */
    private BrowserRequestMessage.Tab tab = BrowserRequestMessage.Tab.STRUCTURES;
    private String filter = "";
    private int page = 1;
    private String selectedId = "";
    /**
     * First listed row of the page: the start of the block of rowSlots() rows holding the
     * selection, so every row of a 20-row page can be shown.
     */
    private int rowOffset;
    /**
     * Last reply from the server, never null. It starts as an empty placeholder so the list, pager
     * and detail panel can be built before the first reply arrives.
     */
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);
    /**
     * Status line text and its color flag. acceptStatus and acceptResponse replace both, and local
     * validation errors are written here through acceptStatus.
     */
    private String status = "Loading RC browser...";
    private boolean statusSuccess = true;
    /**
     * Quarter-turn count sent with every action, kept within 0..3 by the Rotate button's & 3.
     */
    private int rotate;
    private boolean mirror;
    /**
     * raw, mirror and exactOrigin are toggled on the placement row and sent with every action.
     * exactOrigin also decides whether preview actions carry the typed origin.
     */
    private boolean raw;
    private boolean exactOrigin;
    /**
     * Only has an effect on the structures tab; switchTab clears it when leaving that tab.
     */
    private boolean generationPanelOpen;
    private AuthoringPage authoringPage = AuthoringPage.SELECT;
    private GenerationEditorPage generationEditorPage = GenerationEditorPage.NATURAL;
    /**
     * Target id for schematic conversion. A blank value is replaced by defaultConvertId when the
     * convert box is built.
     */
    private String convertId = "ImportedSchematic";
    /**
     * Exact origin coordinates as typed. They are checked as integers only when a preview action
     * is validated or sent with exactOrigin on.
     */
    private String originX = "0";
    private String originY = "64";
    private String originZ = "0";
    private String generationCategory = "decoration";
    private String naturalWeight = "1";
    private String naturalBaseline = "0";
    private String naturalDimension = "overworld";
    private String saplingType = "oak";
    private String saplingPattern = "single";
    private String saplingWeight = "1";
    private String decorationType = "tree";
    private String decorationWeight = "1";
    private String ruinsStrength = "medium";
    /**
     * Which transformer group STRUCTURE_TRANSFORM_CLEAR removes. sendTransformClear sets it just
     * before sending, and validationForAction checks it against the five accepted names.
     */
    private String transformClearTarget = "all_supported";
    /**
     * One shift triple shared by the sapling and decoration triggers. syncGenerationEditState
     * fills it from whichever of the two the server reports, through sharedTriggerShift.
     */
    private String shiftX = "0";
    private String shiftY = "0";
    private String shiftZ = "0";
    private String villageBiome = "any";
    private String villageFront = "north";
    private String villageWeight = "1";
    private String villageCap = "1";
    private String villageShiftX = "0";
    private String villageShiftY = "0";
    private String villageShiftZ = "0";
    /**
     * Current expression editor tab, one of EXPRESSION_MODES.
     */
    private String expressionMode = "dependency";
    /**
     * Blank is a valid dependency expression. validationForAction has no case for
     * STRUCTURE_DEPENDENCY_EXPRESSION, so an empty Set is sent as is.
     */
    private String dependencyExpression = "";
    private String naturalBiomeExpression = "$FOREST";
    private String naturalBiomeWeight = "1";
    private String naturalDimensionExpression = "$EARTH";
    private String naturalDimensionWeight = "1";
    private String decorationBiomeExpression = "$FOREST";
    private String decorationBiomeWeight = "1";
    private String decorationDimensionExpression = "$EARTH";
    private String decorationDimensionWeight = "1";
    private String villageBiomeExpression = "";
    /**
     * Amounts sent as an X|Y|Z triple by Move and by the expand and shrink actions.
     */
    private String authorEditX = "1";
    private String authorEditY = "1";
    private String authorEditZ = "1";
    /**
     * Typed selection corners. syncSelectionFields replaces them with the server's pos1 and pos2
     * whenever those are present, and authorSelectionDirty compares against them.
     */
    private String selectionPos1X = "0";
    private String selectionPos1Y = "64";
    private String selectionPos1Z = "0";
    private String selectionPos2X = "0";
    private String selectionPos2Y = "64";
    private String selectionPos2Z = "0";
    private String selectionLookRange = "2";
    private String selectionResizeAmount = "1";
    private String selectionResizeFace = "east";
    /**
     * Holds +1 for Grow and -1 for Shrink. The button's beforeSend hook sets it right before
     * sendAction builds the resize payload.
     */
    private int selectionResizeSign = 1;
    private String exportStructureId = "TestExport";
    private String exportSchematicName = "TestSchematic";
    /**
     * Id for the editable copy. acceptResponse clears it when the selected entry changes, so
     * defaultCopyId regenerates it for the new entry.
     */
    private String copyStructureId = "";
    /**
     * Metadata fields, overwritten from the selected structure's generation info on every reply
     * that carries one.
     */
    private String metadataAuthors = "";
    private String metadataComment = "";
    private String metadataWeblink = "";
    /**
     * Script marker target as typed; every script payload starts with this triple.
     */
    private String scriptTargetX = "0";
    private String scriptTargetY = "64";
    private String scriptTargetZ = "0";
    private String scriptLookRange = "128";
    private String scriptCommand = "say hello";
    private String scriptCommandWeight = "1";
    private String scriptChildId = "SmallFortRuins";
    private String scriptShiftX = "0";
    private String scriptShiftY = "0";
    private String scriptShiftZ = "0";
    private String scriptFront = "north";
    private String scriptRotate = "0";
    /**
     * Kept as the text "true" or "false", because it is validated against exactly that pair and
     * sent inside the transform payload.
     */
    private String scriptMirror = "false";
    /**
     * Each EditBox field is set only while the page holding it is built, and the other layout
     * methods null it. Readers use the box when it is non-null and fall back to the matching
     * String field otherwise.
     */
    private EditBox filterBox;
    private EditBox convertBox;
    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    private EditBox shiftXBox;
    private EditBox shiftYBox;
    private EditBox shiftZBox;
    private EditBox naturalWeightBox;
    private EditBox naturalBaselineBox;
    private EditBox saplingWeightBox;
    private EditBox decorationWeightBox;
    private EditBox villageWeightBox;
    private EditBox villageCapBox;
    private EditBox villageShiftXBox;
    private EditBox villageShiftYBox;
    private EditBox villageShiftZBox;
    private EditBox dependencyExpressionBox;
    private EditBox naturalBiomeExpressionBox;
    private EditBox naturalBiomeWeightBox;
    private EditBox naturalDimensionExpressionBox;
    private EditBox naturalDimensionWeightBox;
    private EditBox decorationBiomeExpressionBox;
    private EditBox decorationBiomeWeightBox;
    private EditBox decorationDimensionExpressionBox;
    private EditBox decorationDimensionWeightBox;
    private EditBox villageBiomeExpressionBox;
    private EditBox authorXBox;
    private EditBox authorYBox;
    private EditBox authorZBox;
    private EditBox selectionPos1XBox;
    private EditBox selectionPos1YBox;
    private EditBox selectionPos1ZBox;
    private EditBox selectionPos2XBox;
    private EditBox selectionPos2YBox;
    private EditBox selectionPos2ZBox;
    private EditBox selectionLookRangeBox;
    private EditBox selectionResizeAmountBox;
    private EditBox exportStructureBox;
    private EditBox exportSchematicBox;
    private EditBox copyStructureBox;
    private EditBox metadataAuthorsBox;
    private EditBox metadataCommentBox;
    private EditBox metadataWeblinkBox;
    private EditBox scriptTargetXBox;
    private EditBox scriptTargetYBox;
    private EditBox scriptTargetZBox;
    private EditBox scriptLookRangeBox;
    private EditBox scriptCommandBox;
    private EditBox scriptCommandWeightBox;
    private EditBox scriptChildIdBox;
    private EditBox scriptShiftXBox;
    private EditBox scriptShiftYBox;
    private EditBox scriptShiftZBox;
    private EditBox scriptRotateBox;
    /**
     * Ensures the first page request is sent once, even though m_7856_ runs again on every
     * rebuild.
     */
    private boolean requestedInitialData;
    /**
     * Action buttons of the current layout, with their base active flags. The list is cleared at
     * the start of each m_7856_ and re-checked every frame by updateActionButtons.
     */
    private final List<ActionButton> actionButtons = new ArrayList<>();

    public RCStructureBrowserScreen() {
        super(Component.m_237113_("Recurrent Complex Browser"));
    }

    /**
     * Builds every widget from the current fields: the top bar, then either the authoring controls
     * (and returns) or the row list, pager and the placement or generation controls. rebuildScreen
     * calls it after m_169413_, so every state change that needs different widgets goes through a
     * full rebuild rather than editing widgets in place.
     */
    @Override
    protected void m_7856_() {
        // Without this clear, buttons from the previous layout would stay in the list and keep
        // being re-checked each frame.
        actionButtons.clear();
        // Expression boxes exist only while the expression page is built; a stale one would feed
        // another structure's text into rememberOriginFields.
        dependencyExpressionBox = naturalBiomeExpressionBox = naturalBiomeWeightBox = naturalDimensionExpressionBox = naturalDimensionWeightBox
                = decorationBiomeExpressionBox = decorationBiomeWeightBox = decorationDimensionExpressionBox = decorationDimensionWeightBox = villageBiomeExpressionBox = null;
        // When f_96543_ is below 520, the top bar uses short labels and narrower buttons. For
        // example, 400 gives widths 64 and 68 and a Gen button of 44 instead of 50.
        int margin = 12;
        int gap = 4;
        int right = this.f_96543_ - margin;
        boolean compactTop = this.f_96543_ < 520;
        int topX = margin;
        int structuresWidth = compactTop ? 64 : 78;
        int schematicsWidth = compactTop ? 68 : 78;
        m_142416_(Button.m_253074_(Component.m_237113_(compactTop ? "Structs" : "Structures"), button -> switchTab(BrowserRequestMessage.Tab.STRUCTURES)).m_252987_(topX, 24, structuresWidth, 18).m_253136_());
        topX += structuresWidth + gap;
        m_142416_(Button.m_253074_(Component.m_237113_(compactTop ? "Schems" : "Schematics"), button -> switchTab(BrowserRequestMessage.Tab.SCHEMATICS)).m_252987_(topX, 24, schematicsWidth, 18).m_253136_());
        topX += schematicsWidth + gap;
        Button authorButton = Button.m_253074_(Component.m_237113_("Author"), button -> switchTab(BrowserRequestMessage.Tab.AUTHORING)).m_252987_(topX, 24, 56, 18).m_253136_();
        authorButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Selection, clipboard, export, paste, and marker-painting tools.")));
        m_142416_(authorButton);
        // topX walks rightwards. With full widths it goes 12, 94, 176, 236, and ends at 290 after
        // the Gen button, which is where the filter starts.
        topX += 56 + gap;

        // Toggles the generation panel and rebuilds, so the lower half switches between placement
        // and generation controls.
        Button generationButton = Button.m_253074_(Component.m_237113_(this.generationPanelOpen ? "Gen on" : "Gen"), button -> {
            this.generationPanelOpen = !this.generationPanelOpen;
            this.rebuildScreen();
        }).m_252987_(topX, 24, compactTop ? 44 : 50, 18).m_253136_();
        generationButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Show generation presets and metadata editing for the selected structure.")));
        // f_93623_ is set from whether the structures tab shows a detail with generation info, so
        // the toggle is usable only when there is something to edit.
        generationButton.f_93623_ = this.tab == BrowserRequestMessage.Tab.STRUCTURES && this.response.detail().flatMap(BrowserResponseMessage.Detail::generation).isPresent();
        m_142416_(generationButton);
        topX += (compactTop ? 44 : 50) + gap;
        int filterX = topX;
        int refreshWidth = 62;
        int searchWidth = 58;
        int refreshX = right - refreshWidth;
        // The Search button is placed only if the filter would still get at least 80 px. With
        // f_96543_ 640, refreshX is 566, the filter spans 290..500 (210 px) and Search sits at
        // 504. With 400, refreshX is 326 and 0 px would remain, so Search is dropped and the
        // filter takes 62 px, up to 322.
        if (this.tab != BrowserRequestMessage.Tab.AUTHORING) {
            int searchFilterRight = refreshX - gap - searchWidth - gap;
            boolean showSearchButton = searchFilterRight - filterX >= 80;
            int filterRight = showSearchButton ? searchFilterRight : refreshX - gap;
            // Math.max keeps a 24 px box even when the space left is negative.
            int filterWidth = Math.max(24, filterRight - filterX);
            this.filterBox = new EditBox(this.f_96547_, filterX, 24, filterWidth, 18, Component.m_237113_("Filter"));
            // Refilled from filter on each rebuild; requestPage and sendAction read the box back
            // through readFilter.
            this.filterBox.m_94144_(this.filter);
            m_142416_(this.filterBox);
            if (showSearchButton) {
                int searchX = filterX + filterWidth + gap;
                m_142416_(Button.m_253074_(Component.m_237113_("Search"), button -> {
                    readFilter();
                    page = 1;
                    selectedId = "";
                    requestPage();
                }).m_252987_(searchX, 24, searchWidth, 18).m_253136_());
            }
        } else {
            // The authoring tab has no filter box, so readFilter keeps the last filter value
            // unchanged.
            this.filterBox = null;
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), button -> requestPage()).m_252987_(refreshX, 24, refreshWidth, 18).m_253136_());

        // The authoring tab has no list, pager or detail panel. It builds its own controls and
        // returns early, so the first request must also be triggered here.
        if (this.tab == BrowserRequestMessage.Tab.AUTHORING) {
            addAuthoringControls(margin, authorControlsTop(), right, gap);
            if (!requestedInitialData) {
                requestedInitialData = true;
                requestPage();
            }
            return;
        }

        int listTop = 52;
        // Shows the block of rows from rowOffset, as many as fit (see rowSlots). The pager steps
        // through the blocks of a page before it asks for the next page.
        int visibleRows = Math.min(response.rows().size() - rowOffset, rowSlots());
        // Rows are 12 px tall on a 14 px pitch starting at listTop, and ids are cut to 32
        // characters.
        for (int i = 0; i < visibleRows; i++) {
            BrowserResponseMessage.Row row = response.rows().get(rowOffset + i);
            int y = listTop + i * 14;
            Component label = Component.m_237113_(trim(row.id(), 32));
            // Clicking a row only records its id and asks for the same page again; the detail
            // arrives with the reply.
            m_142416_(Button.m_253074_(label, button -> {
                selectedId = row.id();
                requestPage();
            }).m_252987_(12, y, 178, 12).m_253136_());
        }

        // The pager sits 8 px below the last row but no higher than f_96544_ - 112. With f_96544_
        // 300 and 8 rows that is max(172, 188) = 188.
        int pagerY = Math.max(listTop + visibleRows * 14 + 8, f_96544_ - 112);
        m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> {
            // Inside a page, "<" selects the first row of the previous block and lets
            // acceptResponse derive rowOffset from it. With 8 slots and rowOffset 16, it selects
            // row 8, giving offset 8. Only at the first block does it step back a page, and never
            // below page 1.
            if (rowOffset > 0) selectedId = response.rows().get(Math.max(0, rowOffset - rowSlots())).id();
            else page = Math.max(1, page - 1);
            requestPage();
        }).m_252987_(12, pagerY, 24, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> {
            // ">" selects the first row of the next block while one exists, otherwise it advances
            // the page, up to pageCount. With 20 rows and 8 slots, offsets 0 and 8 step within the
            // page. At offset 16, 24 is not below 20, so the page advances.
            if (rowOffset + rowSlots() < response.rows().size()) selectedId = response.rows().get(rowOffset + rowSlots()).id();
            else page = Math.min(response.pageCount(), page + 1);
            requestPage();
        }).m_252987_(42, pagerY, 24, 18).m_253136_());
        // The third pager button sends RANDOM_STRUCTURE on the structures tab and just re-requests
        // the page on the schematics tab.
        Button randomOrRefresh = Button.m_253074_(Component.m_237113_(tab == BrowserRequestMessage.Tab.STRUCTURES ? "Random" : "Refresh"), button -> {
            if (tab == BrowserRequestMessage.Tab.STRUCTURES) {
                sendAction(BrowserActionMessage.Action.RANDOM_STRUCTURE);
            } else {
                requestPage();
            }
        }).m_252987_(72, pagerY, 118, 18).m_253136_();
        if (tab == BrowserRequestMessage.Tab.STRUCTURES) {
            randomOrRefresh.m_257544_(Tooltip.m_257550_(Component.m_237113_("Select a random structure from the current search results.")));
        }
        m_142416_(randomOrRefresh);

        // The generation panel replaces the placement row, so the placement-only boxes are nulled
        // and their readers fall back to the String fields.
        if (generationPanelOpen && tab == BrowserRequestMessage.Tab.STRUCTURES) {
            this.xBox = null;
            this.yBox = null;
            this.zBox = null;
            this.convertBox = null;
            addGenerationControls(204, generationControlsTop(), right, gap);
        } else {
            addPlacementControls(margin, right, gap);
        }
        // First request for the list tabs; requestedInitialData keeps later rebuilds from sending
        // it again.
        if (!requestedInitialData) {
            requestedInitialData = true;
            requestPage();
        }
    }

    /**
     * Builds the toggle row at f_96544_ - 82 and the action row at f_96544_ - 56. Every box
     * belonging to another page is nulled first, so rememberOriginFields and validationForAction
     * never read a box left over from an earlier layout.
     */
    private void addPlacementControls(int margin, int right, int gap) {
        this.shiftXBox = null;
        this.shiftYBox = null;
        this.shiftZBox = null;
        this.villageWeightBox = null;
        this.villageCapBox = null;
        this.villageShiftXBox = null;
        this.villageShiftYBox = null;
        this.villageShiftZBox = null;
        this.authorXBox = null;
        this.authorYBox = null;
        this.authorZBox = null;
        this.exportStructureBox = null;
        this.exportSchematicBox = null;
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;
        this.naturalWeightBox = this.naturalBaselineBox = this.saplingWeightBox = this.decorationWeightBox = null;
        this.selectionPos1XBox = this.selectionPos1YBox = this.selectionPos1ZBox = this.selectionPos2XBox = this.selectionPos2YBox = this.selectionPos2ZBox
                = this.selectionLookRangeBox = this.selectionResizeAmountBox = null;
        this.scriptTargetXBox = this.scriptTargetYBox = this.scriptTargetZBox = this.scriptLookRangeBox = this.scriptCommandBox = this.scriptCommandWeightBox
                = this.scriptChildIdBox = this.scriptShiftXBox = this.scriptShiftYBox = this.scriptShiftZBox = this.scriptRotateBox = null;

        // controlX advances by button width plus gap: 12, 94, 176, 250, then 342 after the origin
        // toggle.
        int controlsY = f_96544_ - 82;
        int controlX = margin;
        Button rotateButton = Button.m_253074_(Component.m_237113_("Rotate " + rotate), button -> {
            // & 3 wraps the count from 3 back to 0.
            rotate = (rotate + 1) & 3;
            rebuildScreen();
        }).m_252987_(controlX, controlsY, 78, 18).m_253136_();
        rotateButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Cycle the preview/place rotation in 90-degree steps.")));
        m_142416_(rotateButton);
        controlX += 78 + gap;
        Button mirrorButton = Button.m_253074_(Component.m_237113_(mirror ? "Mirror on" : "Mirror off"), button -> {
            mirror = !mirror;
            rebuildScreen();
        }).m_252987_(controlX, controlsY, 78, 18).m_253136_();
        mirrorButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Mirror the next preview/place operation.")));
        m_142416_(mirrorButton);
        controlX += 78 + gap;
        // Each toggle rebuilds so that its label and tooltip show the new state.
        Button rawButton = Button.m_253074_(Component.m_237113_(raw ? "Raw" : "Normal"), button -> {
            raw = !raw;
            rebuildScreen();
        }).m_252987_(controlX, controlsY, 70, 18).m_253136_();
        rawButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(raw
                ? "Raw direct-copy placement for debugging; click for normal RC placement."
                : "Normal RC placement with conversion, placeholders, scripts, and safety checks.")));
        m_142416_(rawButton);
        controlX += 70 + gap;
        Button originButton = Button.m_253074_(Component.m_237113_(exactOrigin ? "Exact at" : "Near player"), button -> {
            exactOrigin = !exactOrigin;
            rebuildScreen();
        }).m_252987_(controlX, controlsY, 88, 18).m_253136_();
        originButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(exactOrigin
                ? "Use the X/Y/Z fields as the exact operation origin."
                : "Preview/place near your current player position.")));
        m_142416_(originButton);
        controlX += 88 + gap;
        // The three coordinate boxes need 150 px after the toggles: three 46 px boxes on a 51 px
        // pitch. With controlX 342, right must be at least 492. Otherwise the boxes are not shown
        // and the last typed originX, originY and originZ stay in use.
        if (exactOrigin && controlX + 150 <= right) {
            xBox = coordinateBox(controlX, controlsY, 0);
            yBox = coordinateBox(controlX + 51, controlsY, 1);
            zBox = coordinateBox(controlX + 102, controlsY, 2);
            xBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Exact preview/place origin X.")));
            yBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Exact preview/place origin Y.")));
            zBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Exact preview/place origin Z.")));
            m_142416_(xBox);
            m_142416_(yBox);
            m_142416_(zBox);
        } else {
            xBox = null;
            yBox = null;
            zBox = null;
        }

        int actionY = f_96544_ - 56;
        int actionX = margin;
        // When f_96543_ is below 470, the action row shrinks its widths, its gaps and the spacer
        // before Confirm.
        boolean compactActions = this.f_96543_ < 470;
        int actionGap = compactActions ? 3 : gap;
        int previewWidth = compactActions ? 66 : 72;
        int secondaryWidth = compactActions ? 66 : 72;
        int auditWidth = compactActions ? 58 : 64;
        int confirmWidth = compactActions ? 66 : 72;
        int cancelWidth = compactActions ? 58 : 66;
        int undoWidth = compactActions ? 50 : 58;
        int actionSpacer = compactActions ? 6 : 12;
        // The first two slots send tab-specific actions: Preview and Check/Convert differ between
        // structures and schematics.
        BrowserActionMessage.Action previewAction = tab == BrowserRequestMessage.Tab.STRUCTURES ? BrowserActionMessage.Action.STRUCTURE_PREVIEW : BrowserActionMessage.Action.SCHEMATIC_PREVIEW;
        addActionButton("Preview", actionX, actionY, previewWidth, 18, true, "Create a preview box without changing the world.", previewAction);
        actionX += previewWidth + actionGap;
        BrowserActionMessage.Action secondaryAction = tab == BrowserRequestMessage.Tab.STRUCTURES ? BrowserActionMessage.Action.STRUCTURE_CHECK : BrowserActionMessage.Action.SCHEMATIC_CONVERT;
        addActionButton(tab == BrowserRequestMessage.Tab.STRUCTURES ? "Check" : "Convert", actionX, actionY, secondaryWidth, 18, true,
                tab == BrowserRequestMessage.Tab.STRUCTURES ? "Show a quick compatibility and contents summary."
                        : "Convert the selected schematic into an RC .rcst structure.", secondaryAction);
        actionX += secondaryWidth + actionGap;
        if (tab == BrowserRequestMessage.Tab.STRUCTURES) {
            addActionButton("Audit", actionX, actionY, auditWidth, 18, true, "Run a detailed read-only compatibility audit.", BrowserActionMessage.Action.STRUCTURE_AUDIT);
        } else {
            // On schematics the Audit slot holds a plain Refresh button. It is not an action
            // button, so validation never disables it.
            m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), button -> requestPage()).m_252987_(actionX, actionY, auditWidth, 18).m_253136_());
        }
        // actionSpacer adds an extra gap between the Audit slot and Confirm.
        actionX += auditWidth + actionGap + actionSpacer;
        addActionButton("Confirm", actionX, actionY, confirmWidth, 18, true, "Place/import the current preview into the world.", BrowserActionMessage.Action.CONFIRM);
        actionX += confirmWidth + actionGap;
        addActionButton("Cancel", actionX, actionY, cancelWidth, 18, true, "Clear the current preview without changing the world.", BrowserActionMessage.Action.CANCEL);
        actionX += cancelWidth + actionGap;
        addActionButton("Undo", actionX, actionY, undoWidth, 18, true, "Undo your latest undoable RC placement, paste, or marker edit.", BrowserActionMessage.Action.UNDO);
        actionX += undoWidth + actionGap;

        // The convert id box goes after Undo, only on schematics and only with 90 px free. With
        // full widths actionX reaches 452, so right must be at least 542.
        if (tab == BrowserRequestMessage.Tab.SCHEMATICS && actionX + 90 <= right) {
            convertBox = new EditBox(this.f_96547_, actionX, actionY, Math.max(90, right - actionX), 18, Component.m_237113_("Converted structure id"));
            // A blank id is replaced from the selected entry by defaultConvertId before the box is
            // filled.
            convertId = convertId.isBlank() ? defaultConvertId() : convertId;
            convertBox.m_94144_(convertId);
            // The lambda given to m_94151_ stores the box text in convertId, so the string follows
            // the box.
            convertBox.m_94151_(value -> convertId = value);
            m_142416_(convertBox);
        } else {
            // When the box is not shown, SCHEMATIC_CONVERT validates and sends the convertId
            // string instead.
            convertBox = null;
        }
    }

    /**
     * Nulls every box of every page, including the authoring ones, so only the sub-page built
     * below leaves boxes set. It then draws the four page tabs, marks the current one with *, and
     * builds that page one row lower.
     */
    private void addAuthoringControls(int left, int top, int right, int gap) {
        this.xBox = null;
        this.yBox = null;
        this.zBox = null;
        this.convertBox = null;
        this.shiftXBox = null;
        this.shiftYBox = null;
        this.shiftZBox = null;
        this.villageWeightBox = null;
        this.villageCapBox = null;
        this.villageShiftXBox = null;
        this.villageShiftYBox = null;
        this.villageShiftZBox = null;
        this.authorXBox = null;
        this.authorYBox = null;
        this.authorZBox = null;
        this.selectionPos1XBox = null;
        this.selectionPos1YBox = null;
        this.selectionPos1ZBox = null;
        this.selectionPos2XBox = null;
        this.selectionPos2YBox = null;
        this.selectionPos2ZBox = null;
        this.selectionLookRangeBox = null;
        this.selectionResizeAmountBox = null;
        this.exportStructureBox = null;
        this.exportSchematicBox = null;
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;
        this.scriptTargetXBox = null;
        this.scriptTargetYBox = null;
        this.scriptTargetZBox = null;
        this.scriptLookRangeBox = null;
        this.scriptCommandBox = null;
        this.scriptCommandWeightBox = null;
        this.scriptChildIdBox = null;
        this.scriptShiftXBox = null;
        this.scriptShiftYBox = null;
        this.scriptShiftZBox = null;
        this.scriptRotateBox = null;

        int row = top;
        int x = left;
        // addButton returns its right edge, so adding gap gives the next button's x.
        x = addButton(authoringPage == AuthoringPage.SELECT ? "Select *" : "Select", x, row, 58, 18, true,
                "Precise pos1/pos2, look selection, movement, and one-face resize controls.", () -> switchAuthoringPage(AuthoringPage.SELECT)) + gap;
        x = addButton(authoringPage == AuthoringPage.CLIPBOARD ? "Clip *" : "Clip", x, row, 48, 18, true,
                "Copy, paste preview, and export the current selection.", () -> switchAuthoringPage(AuthoringPage.CLIPBOARD)) + gap;
        x = addButton(authoringPage == AuthoringPage.MARKERS ? "Marks *" : "Marks", x, row, 58, 18, true,
                "Paint RC marker blocks into the current selection.", () -> switchAuthoringPage(AuthoringPage.MARKERS)) + gap;
        addButton(authoringPage == AuthoringPage.SCRIPTS ? "Script *" : "Script", x, row, 58, 18, true,
                "Create and edit command script or simple structure spawner markers.", () -> switchAuthoringPage(AuthoringPage.SCRIPTS));
        row += 22;

        switch (authoringPage) {
            case SELECT -> addAuthorSelectionControls(left, row, right, gap);
            case CLIPBOARD -> addAuthorClipboardControls(left, row, right, gap);
            case MARKERS -> addAuthorMarkerControls(left, row, right, gap);
            case SCRIPTS -> addAuthorScriptControls(left, row, right, gap);
        }
    }

    /**
     * Builds three rows of selection editing: pos1 and pos2, each with X/Y/Z boxes and
     * Set/Here/Look buttons; the look range plus move amounts; then face, amount, Grow, Shrink and
     * Clear. The boxes are 38 px on a 42 px pitch, so the buttons start at left + 130.
     */
    private void addAuthorSelectionControls(int left, int top, int right, int gap) {
        int row = top;
        int fieldWidth = 38;
        selectionPos1XBox = selectionCoordinateBox(left, row, fieldWidth, selectionPos1X, "Selection pos1 X.");
        selectionPos1XBox.m_94151_(value -> selectionPos1X = value);
        m_142416_(selectionPos1XBox);
        selectionPos1YBox = selectionCoordinateBox(left + fieldWidth + gap, row, fieldWidth, selectionPos1Y, "Selection pos1 Y.");
        selectionPos1YBox.m_94151_(value -> selectionPos1Y = value);
        m_142416_(selectionPos1YBox);
        selectionPos1ZBox = selectionCoordinateBox(left + (fieldWidth + gap) * 2, row, fieldWidth, selectionPos1Z, "Selection pos1 Z.");
        selectionPos1ZBox.m_94151_(value -> selectionPos1Z = value);
        m_142416_(selectionPos1ZBox);
        int x = left + (fieldWidth + gap) * 3 + gap;
        x = addActionButton("Set P1", x, row, 50, 18, true, "Set pos1 from the X/Y/Z fields.", BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS1) + gap;
        x = addActionButton("P1 Here", x, row, 58, 18, true, "Set pos1 to your current block position.", BrowserActionMessage.Action.AUTHOR_SELECTION_HERE_POS1) + gap;
        // Look buttons are dropped when the row would run past right.
        if (x + 54 <= right) addActionButton("P1 Look", x, row, 58, 18, true, "Set pos1 along your look ray. If no block is hit, this selects an air point.", BrowserActionMessage.Action.AUTHOR_SELECTION_LOOK_POS1);
        row += 22;

        selectionPos2XBox = selectionCoordinateBox(left, row, fieldWidth, selectionPos2X, "Selection pos2 X.");
        selectionPos2XBox.m_94151_(value -> selectionPos2X = value);
        m_142416_(selectionPos2XBox);
        selectionPos2YBox = selectionCoordinateBox(left + fieldWidth + gap, row, fieldWidth, selectionPos2Y, "Selection pos2 Y.");
        selectionPos2YBox.m_94151_(value -> selectionPos2Y = value);
        m_142416_(selectionPos2YBox);
        selectionPos2ZBox = selectionCoordinateBox(left + (fieldWidth + gap) * 2, row, fieldWidth, selectionPos2Z, "Selection pos2 Z.");
        selectionPos2ZBox.m_94151_(value -> selectionPos2Z = value);
        m_142416_(selectionPos2ZBox);
        x = left + (fieldWidth + gap) * 3 + gap;
        x = addActionButton("Set P2", x, row, 50, 18, true, "Set pos2 from the X/Y/Z fields.", BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS2) + gap;
        x = addActionButton("P2 Here", x, row, 58, 18, true, "Set pos2 to your current block position.", BrowserActionMessage.Action.AUTHOR_SELECTION_HERE_POS2) + gap;
        if (x + 54 <= right) addActionButton("P2 Look", x, row, 58, 18, true, "Set pos2 along your look ray. If no block is hit, this selects an air point.", BrowserActionMessage.Action.AUTHOR_SELECTION_LOOK_POS2);
        row += 22;

        x = left;
        // The look range box is followed by an extra 6 px before the move amounts. authorNumberBox
        // makes 32 px boxes, and the amounts sit on a 36 px pitch.
        selectionLookRangeBox = authorNumberBox(x, row, selectionLookRange, "Look selection range. Defaults to the floating selector range.");
        selectionLookRangeBox.m_94151_(value -> selectionLookRange = value);
        m_142416_(selectionLookRangeBox);
        x += 30 + gap + 6;
        authorXBox = authorNumberBox(x, row, authorEditX, "Selection edit X amount.");
        authorXBox.m_94151_(value -> authorEditX = value);
        m_142416_(authorXBox);
        x += 36;
        authorYBox = authorNumberBox(x, row, authorEditY, "Selection edit Y amount.");
        authorYBox.m_94151_(value -> authorEditY = value);
        m_142416_(authorYBox);
        x += 36;
        authorZBox = authorNumberBox(x, row, authorEditZ, "Selection edit Z amount.");
        authorZBox.m_94151_(value -> authorEditZ = value);
        m_142416_(authorZBox);
        x += 36 + gap;
        if (x + 50 <= right) {
            addActionButton("Move", x, row, 54, 18, true, "Move the whole selection by the X/Y/Z amounts.", BrowserActionMessage.Action.AUTHOR_SELECTION_MOVE);
        }
        row += 22;

        x = left;
        // Face cycles west, east, down, up, north, south and back, rebuilding to show the new
        // label; east goes to down.
        x = addButton("Face " + selectionResizeFace, x, row, 72, 18, true, "Cycle which cuboid face the grow/shrink buttons resize.",
                () -> cycleOption(SELECTION_RESIZE_FACES, selectionResizeFace, value -> selectionResizeFace = value)) + gap;
        selectionResizeAmountBox = authorNumberBox(x, row, selectionResizeAmount, "One-face resize amount.");
        selectionResizeAmountBox.m_94151_(value -> selectionResizeAmount = value);
        m_142416_(selectionResizeAmountBox);
        x += 36 + gap;
        // Grow and Shrink send the same action. Their beforeSend hooks set selectionResizeSign
        // first, so with amount 3 and face east the payload is east|3 or east|-3.
        x = addActionButton("Grow", x, row, 48, 18, true, "Move the selected face outward by the resize amount.",
                () -> selectionResizeSign = 1, BrowserActionMessage.Action.AUTHOR_SELECTION_RESIZE) + gap;
        x = addActionButton("Shrink", x, row, 56, 18, true, "Move the selected face inward by the resize amount.",
                () -> selectionResizeSign = -1, BrowserActionMessage.Action.AUTHOR_SELECTION_RESIZE) + gap;
        if (x + 64 <= right) {
            addActionButton("Clear Sel", x, row, 70, 18, true, "Clear pos1 and pos2 for your current selection.", BrowserActionMessage.Action.AUTHOR_SELECTION_CLEAR);
        }
    }

    /**
     * Copy and Paste Preview need no fields. The export buttons sit next to their name boxes and
     * are added only when left + 216 (or left + 220) fits within right.
     */
    private void addAuthorClipboardControls(int left, int top, int right, int gap) {
        int row = top;
        addActionButton("Copy", left, row, 54, 18, true, "Copy the current selection into the RC clipboard.", BrowserActionMessage.Action.AUTHOR_COPY);
        addActionButton("Paste Preview", left + 58, row, 86, 18, true, "Preview-paste the clipboard near you; use Confirm to commit it.", BrowserActionMessage.Action.AUTHOR_PASTE_PREVIEW);
        row += 24;
        exportStructureBox = new EditBox(this.f_96547_, left, row, 120, 18, Component.m_237113_("RC structure id"));
        exportStructureBox.m_94144_(exportStructureId);
        exportStructureBox.m_94151_(value -> exportStructureId = value);
        exportStructureBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Output id for Export .rcst.")));
        m_142416_(exportStructureBox);
        if (left + 216 <= right) {
            addActionButton("Export .rcst", left + 124, row, 88, 18, true, "Export the current selection as an RC .rcst structure.", BrowserActionMessage.Action.AUTHOR_EXPORT_RCST);
        }
        row += 22;
        exportSchematicBox = new EditBox(this.f_96547_, left, row, 120, 18, Component.m_237113_("schematic name"));
        exportSchematicBox.m_94144_(exportSchematicName);
        exportSchematicBox.m_94151_(value -> exportSchematicName = value);
        exportSchematicBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Output name for Export .schem.")));
        m_142416_(exportSchematicBox);
        if (left + 220 <= right) {
            addActionButton("Export .schem", left + 124, row, 92, 18, true, "Export the current selection as a Sponge .schem file.", BrowserActionMessage.Action.AUTHOR_EXPORT_SCHEM);
        }
    }

    /**
     * Marker painting needs only the current selection, so this page has no text fields. The Smart
     * button goes on a second row.
     */
    private void addAuthorMarkerControls(int left, int top, int right, int gap) {
        int row = top;
        int x = left;
        x = addActionButton("Nat air", x, row, 62, 18, true, "Fill the selection with RC natural-air marker blocks. Undoable.", BrowserActionMessage.Action.AUTHOR_MARK_NATURAL_AIR) + gap;
        x = addActionButton("Nat floor", x, row, 70, 18, true, "Fill the selection with RC natural-floor marker blocks. Undoable.", BrowserActionMessage.Action.AUTHOR_MARK_NATURAL_FLOOR) + gap;
        if (x + 78 <= right) {
            addActionButton("Neg space", x, row, 78, 18, true, "Fill the selection with RC negative-space preserve-world markers. Undoable.", BrowserActionMessage.Action.AUTHOR_MARK_NEGATIVE_SPACE);
        }
        row += 22;
        addActionButton("Smart", left, row, 58, 18, true, "Paint natural floor/air/space markers from the selected build shape. Undoable.", BrowserActionMessage.Action.AUTHOR_MARK_SMART);
    }

    /**
     * Script page: a target triple with Set/Here and a look-range Look button, then command and
     * weight, then child id with front, then spawner shift with rotation and mirror, and finally
     * the trigger toggles. Each write button sends the target triple in front of its payload
     * through scriptPayload.
     */
    private void addAuthorScriptControls(int left, int top, int right, int gap) {
        int row = top;
        int fieldWidth = 38;
        scriptTargetXBox = selectionCoordinateBox(left, row, fieldWidth, scriptTargetX, "Script marker target X.");
        scriptTargetXBox.m_94151_(value -> scriptTargetX = value);
        m_142416_(scriptTargetXBox);
        scriptTargetYBox = selectionCoordinateBox(left + fieldWidth + gap, row, fieldWidth, scriptTargetY, "Script marker target Y.");
        scriptTargetYBox.m_94151_(value -> scriptTargetY = value);
        m_142416_(scriptTargetYBox);
        scriptTargetZBox = selectionCoordinateBox(left + (fieldWidth + gap) * 2, row, fieldWidth, scriptTargetZ, "Script marker target Z.");
        scriptTargetZBox.m_94151_(value -> scriptTargetZ = value);
        m_142416_(scriptTargetZBox);
        int x = left + (fieldWidth + gap) * 3 + gap;
        x = addActionButton("Set", x, row, 38, 18, true, "Set the script marker target from the X/Y/Z fields.", BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_SET) + gap;
        x = addActionButton("Here", x, row, 44, 18, true, "Use your current block position as the script marker target.", BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_HERE) + gap;
        scriptLookRangeBox = authorNumberBox(x, row, scriptLookRange, "Script look-target range.");
        scriptLookRangeBox.m_94151_(value -> scriptLookRange = value);
        m_142416_(scriptLookRangeBox);
        x += 30 + gap + 6;
        addActionButton("Look", x, row, 44, 18, true, "Set the script marker target along your look ray; misses select an air point.", BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_LOOK);
        row += 22;

        // Command box width is right - left - 238, kept within 92..180. With left 12 and right 628
        // it is 180.
        int commandWidth = Math.max(92, Math.min(180, right - left - 238));
        scriptCommandBox = new EditBox(this.f_96547_, left, row, commandWidth, 18, Component.m_237113_("script command"));
        scriptCommandBox.m_94144_(scriptCommand);
        scriptCommandBox.m_94151_(value -> scriptCommand = value);
        scriptCommandBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Command to run from a weighted command marker.")));
        m_142416_(scriptCommandBox);
        x = left + commandWidth + gap;
        scriptCommandWeightBox = smallTextBox(x, row, scriptCommandWeight);
        scriptCommandWeightBox.m_94151_(value -> scriptCommandWeight = value);
        scriptCommandWeightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Weight for Add Cmd.")));
        m_142416_(scriptCommandWeightBox);
        x += 30 + gap;
        x = addActionButton("Set Cmd", x, row, 62, 18, true, "Replace this marker with one command entry.", BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_SET) + gap;
        x = addActionButton("Add Cmd", x, row, 62, 18, true, "Append a weighted command entry to this command marker.", BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_ADD) + gap;
        if (x + 54 <= right) addActionButton("Clear", x, row, 50, 18, true, "Clear command entries while keeping a command marker block.", BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_CLEAR);
        row += 22;

        int childWidth = Math.max(104, Math.min(190, right - left - 238));
        scriptChildIdBox = new EditBox(this.f_96547_, left, row, childWidth, 18, Component.m_237113_("child structure id"));
        scriptChildIdBox.m_94144_(scriptChildId);
        scriptChildIdBox.m_94151_(value -> scriptChildId = value);
        scriptChildIdBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Child structure id for a simple strucGen marker.")));
        m_142416_(scriptChildIdBox);
        x = left + childWidth + gap;
        x = addActionButton("Set Struc", x, row, 70, 18, true, "Create/update a simple one-child structure spawner marker.", BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SET) + gap;
        // Cycling the front only changes scriptFront locally; the Front action button is what
        // writes it to the marker.
        x = addButton("Front " + scriptFront, x, row, 74, 18, true, "Cycle the child structure front direction.",
                () -> cycleOption(VILLAGE_FRONTS, scriptFront, value -> scriptFront = value)) + gap;
        if (x + 48 <= right) addActionButton("Front", x, row, 50, 18, true, "Write the selected front direction to the structure spawner marker.",
                BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_FRONT);
        row += 22;

        x = left;
        scriptShiftXBox = authorNumberBox(x, row, scriptShiftX, "Structure spawner shift X.");
        scriptShiftXBox.m_94151_(value -> scriptShiftX = value);
        m_142416_(scriptShiftXBox);
        x += 36;
        scriptShiftYBox = authorNumberBox(x, row, scriptShiftY, "Structure spawner shift Y.");
        scriptShiftYBox.m_94151_(value -> scriptShiftY = value);
        m_142416_(scriptShiftYBox);
        x += 36;
        scriptShiftZBox = authorNumberBox(x, row, scriptShiftZ, "Structure spawner shift Z.");
        scriptShiftZBox.m_94151_(value -> scriptShiftZ = value);
        m_142416_(scriptShiftZBox);
        x += 36 + gap;
        x = addActionButton("Shift", x, row, 46, 18, true, "Write the X/Y/Z spawn shift to the structure spawner marker.",
                BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SHIFT) + gap;
        scriptRotateBox = authorNumberBox(x, row, scriptRotate, "Structure spawner rotation 0-3.");
        scriptRotateBox.m_94151_(value -> scriptRotate = value);
        m_142416_(scriptRotateBox);
        x += 36 + gap;
        // The label reads scriptMirror case-insensitively, and the toggle writes it back as
        // lower-case true or false through Boolean.toString.
        x = addButton("Mir " + ("true".equalsIgnoreCase(scriptMirror) ? "on" : "off"), x, row, 58, 18, true,
                "Toggle the child mirror flag for the next Xform write.", () -> {
                    scriptMirror = Boolean.toString(!Boolean.parseBoolean(scriptMirror));
                    rebuildScreen();
                }) + gap;
        if (x + 52 <= right) addActionButton("Xform", x, row, 52, 18, true, "Write rotation and mirror to the structure spawner marker.",
                BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_TRANSFORM);
        row += 22;

        x = left;
        // Trigger labels show the server's current flags, assuming spawn on and redstone off when
        // no authoring state is present. extraForAction sends the opposite value, so each click
        // flips the flag.
        Optional<BrowserResponseMessage.Authoring> authoring = response.authoring();
        boolean spawn = authoring.map(BrowserResponseMessage.Authoring::scriptSpawnTriggerable).orElse(true);
        boolean redstone = authoring.map(BrowserResponseMessage.Authoring::scriptRedstoneTriggerable).orElse(false);
        x = addActionButton(spawn ? "Spawn on" : "Spawn off", x, row, 70, 18, true, "Toggle whether this marker runs when its parent structure is placed.",
                BrowserActionMessage.Action.AUTHOR_SCRIPT_TRIGGER_SPAWN) + gap;
        x = addActionButton(redstone ? "Red on" : "Red off", x, row, 58, 18, true, "Toggle whether this marker can run when powered by redstone.",
                BrowserActionMessage.Action.AUTHOR_SCRIPT_TRIGGER_REDSTONE) + gap;
        x = addActionButton("Show", x, row, 44, 18, true, "Print this marker summary to chat.", BrowserActionMessage.Action.AUTHOR_SCRIPT_SHOW) + gap;
        addActionButton("Clear Marker", x, row, 86, 18, true, "Remove the script marker block at the target. Undoable.", BrowserActionMessage.Action.AUTHOR_SCRIPT_CLEAR_MARKER);
    }

    /**
     * Builds the generation editor's page tabs and the active page at left 204. With no generation
     * info, it nulls the shift and weight boxes and builds nothing.
     */
    private void addGenerationControls(int left, int top, int right, int gap) {
        if (this.tab != BrowserRequestMessage.Tab.STRUCTURES || this.response.detail().flatMap(BrowserResponseMessage.Detail::generation).isEmpty()) {
            this.shiftXBox = null;
            this.shiftYBox = null;
            this.shiftZBox = null;
            this.naturalWeightBox = null;
            this.naturalBaselineBox = null;
            this.saplingWeightBox = null;
            this.decorationWeightBox = null;
            return;
        }
        BrowserResponseMessage.Detail detail = this.response.detail().orElseThrow();
        BrowserResponseMessage.Generation generation = detail.generation().orElseThrow();
        // Write buttons are made active only for editable sources, while read-only buttons such as
        // Valid and Show are passed true.
        boolean editable = generation.editable();
        int row = top;
        int x = left;
        x = addButton(generationEditorPage == GenerationEditorPage.NATURAL ? "Nat *" : "Nat", x, row, 38, 18, true,
                "Show natural worldgen category, weight, baseline, and dimension controls.", () -> switchGenerationEditorPage(GenerationEditorPage.NATURAL)) + gap;
        x = addButton(generationEditorPage == GenerationEditorPage.TRIGGER ? "Trig *" : "Trig", x, row, 42, 18, true,
                "Show sapling and vanilla-decoration trigger controls.", () -> switchGenerationEditorPage(GenerationEditorPage.TRIGGER)) + gap;
        x = addButton(generationEditorPage == GenerationEditorPage.VILLAGE ? "Vil *" : "Vil", x, row, 34, 18, true,
                "Show village-piece generation controls for the bounded village bridge.", () -> switchGenerationEditorPage(GenerationEditorPage.VILLAGE)) + gap;
        x = addButton(generationEditorPage == GenerationEditorPage.EXPRESSION ? "Expr *" : "Expr", x, row, 44, 18, true,
                "Show dependency, biome, and dimension expression controls.", () -> switchGenerationEditorPage(GenerationEditorPage.EXPRESSION)) + gap;
        x = addButton(generationEditorPage == GenerationEditorPage.TRANSFORM ? "Xform *" : "Xform", x, row, 50, 18, true,
                "Show transformer preset controls.", () -> switchGenerationEditorPage(GenerationEditorPage.TRANSFORM)) + gap;
        addButton(generationEditorPage == GenerationEditorPage.METADATA ? "Meta *" : "Meta", x, row, 46, 18, true,
                "Show copy-to-config and basic metadata fields.", () -> switchGenerationEditorPage(GenerationEditorPage.METADATA));

        row += 20;
        // NATURAL is handled by the final else, so any page not tested here shows the natural
        // controls.
        if (generationEditorPage == GenerationEditorPage.TRANSFORM) {
            addTransformerControls(left, row, gap, editable);
        } else if (generationEditorPage == GenerationEditorPage.METADATA) {
            addMetadataControls(left, row, right, gap, detail, generation, editable);
        } else if (generationEditorPage == GenerationEditorPage.VILLAGE) {
            addVillageControls(left, row, right, gap, editable);
        } else if (generationEditorPage == GenerationEditorPage.EXPRESSION) {
            addExpressionControls(left, row, right, gap, editable);
        } else if (generationEditorPage == GenerationEditorPage.TRIGGER) {
            addTriggerControls(left, row, right, gap, editable);
        } else {
            addNaturalControls(left, row, right, gap, generation, editable);
        }
    }

    /**
     * Natural page: category cycle and write, dimension preset cycle and write, weight and
     * baseline fields, three presets with a validity check, and the clear and flag toggles. Boxes
     * of the other generation pages are nulled first.
     */
    private void addNaturalControls(int left, int top, int right, int gap, BrowserResponseMessage.Generation generation, boolean editable) {
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;
        this.villageWeightBox = null;
        this.villageCapBox = null;
        this.villageShiftXBox = null;
        this.villageShiftYBox = null;
        this.villageShiftZBox = null;
        this.shiftXBox = null;
        this.shiftYBox = null;
        this.shiftZBox = null;
        this.saplingWeightBox = null;
        this.decorationWeightBox = null;
        int row = top;
        int x = left;
        // Cycling only changes generationCategory locally; Set Cat or a preset button sends it.
        x = addButton("Cat " + generationCategory, x, row, 74, 18, true, "Cycle the natural generation category.",
                () -> cycleOption(GENERATION_CATEGORIES, generationCategory, value -> generationCategory = value)) + gap;
        x = addActionButton("Set Cat", x, row, 58, 18, editable, "Write only the natural generation category.",
                BrowserActionMessage.Action.STRUCTURE_NATURAL_CATEGORY) + gap;
        // Width is capped to the space left before right.
        addButton("Dim " + naturalDimension, x, row, Math.min(78, right - x), 18, true, "Cycle the natural dimension preset.",
                () -> cycleOption(DIMENSION_PRESETS, naturalDimension, value -> naturalDimension = value));

        row += 20;
        x = left;
        // smallTextBox only sets the text, so each caller adds its own m_94151_ lambda and
        // tooltip.
        naturalWeightBox = smallTextBox(x, row, naturalWeight);
        naturalWeightBox.m_94151_(value -> naturalWeight = value);
        naturalWeightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Natural generation weight.")));
        m_142416_(naturalWeightBox);
        x += 30 + gap;
        x = addActionButton("Weight", x, row, 56, 18, editable, "Write only the natural generation weight.",
                BrowserActionMessage.Action.STRUCTURE_NATURAL_WEIGHT) + gap;
        naturalBaselineBox = smallTextBox(x, row, naturalBaseline);
        naturalBaselineBox.m_94151_(value -> naturalBaseline = value);
        naturalBaselineBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Natural generation baseline Y.")));
        m_142416_(naturalBaselineBox);
        x += 30 + gap;
        x = addActionButton("Base", x, row, 44, 18, editable, "Write only the natural generation baseline.",
                BrowserActionMessage.Action.STRUCTURE_NATURAL_BASELINE) + gap;
        if (x + 42 <= right) {
            addActionButton("Dim", x, row, 42, 18, editable, "Write only the natural dimension preset.",
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION);
        }

        row += 20;
        x = left;
        // The surface, underground and Nether presets all send the current generationCategory as
        // their payload and validate it against GENERATION_CATEGORIES.
        x = addActionButton("Surf", x, row, 44, 18, editable, "Apply an Overworld surface natural-generation preset.",
                BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_SURFACE) + gap;
        x = addActionButton("Under", x, row, 50, 18, editable, "Apply an underground natural-generation preset.",
                BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_UNDERGROUND) + gap;
        x = addActionButton("Nether", x, row, 54, 18, editable, "Apply a Nether surface natural-generation preset.",
                BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_NETHER_SURFACE) + gap;
        if (x + 44 <= right) {
            addActionButton("Valid", x, row, 44, 18, true, "Run a read-only generation readiness check.",
                    BrowserActionMessage.Action.STRUCTURE_GEN_VALIDATE);
        }

        row += 20;
        x = left;
        x = addActionButton("Clear", x, row, 48, 18, editable, "Remove generation metadata from this editable structure.",
                BrowserActionMessage.Action.STRUCTURE_GEN_CLEAR) + gap;
        // Flag labels show the server's current value. extraForAction sends its negation, so each
        // click toggles the flag.
        x = addActionButton(generation.rotatable() ? "Rot on" : "Rot off", x, row, 54, 18, editable,
                "Toggle whether worldgen may rotate this structure.", BrowserActionMessage.Action.STRUCTURE_FLAG_ROTATABLE) + gap;
        x = addActionButton(generation.mirrorable() ? "Mir on" : "Mir off", x, row, 54, 18, editable,
                "Toggle whether worldgen may mirror this structure.", BrowserActionMessage.Action.STRUCTURE_FLAG_MIRRORABLE) + gap;
        if (x + 50 <= right) {
            addActionButton(generation.blocking() ? "Block" : "NoBlk", x, row, 50, 18, editable,
                    "Toggle the legacy blocking metadata flag for this structure.", BrowserActionMessage.Action.STRUCTURE_FLAG_BLOCKING);
        }
    }

    /**
     * Trigger page: sapling type and pattern with the Sapling preset, decoration type with the
     * Decor preset, the two weights, the shared shift triple, and a validity check.
     */
    private void addTriggerControls(int left, int top, int right, int gap, boolean editable) {
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;
        this.villageWeightBox = null;
        this.villageCapBox = null;
        this.villageShiftXBox = null;
        this.villageShiftYBox = null;
        this.villageShiftZBox = null;
        this.naturalWeightBox = null;
        this.naturalBaselineBox = null;
        int row = top;
        int x = left;
        x = addButton("Sap " + saplingType, x, row, 58, 18, true, "Cycle the sapling type for the sapling generation preset.",
                () -> cycleOption(SAPLING_TYPES, saplingType, value -> saplingType = value)) + gap;
        x = addButton("Pat " + saplingPattern, x, row, 54, 18, true, "Cycle the sapling pattern: one sapling or a 2x2 group.",
                () -> cycleOption(SAPLING_PATTERNS, saplingPattern, value -> saplingPattern = value)) + gap;
        if (x + 54 <= right) {
            addActionButton("Sapling", x, row, 54, 18, editable, "Apply a sapling-growth generation preset using the selected sapling options.",
                    BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_SAPLING);
        }

        row += 20;
        x = left;
        x = addButton("Dec " + decorationType, x, row, 74, 18, true, "Cycle the vanilla decoration replacement type.",
                () -> cycleOption(DECORATION_TYPES, decorationType, value -> decorationType = value)) + gap;
        addActionButton("Decor", x, row, 54, 18, editable, "Apply a vanilla decoration replacement preset using the selected decoration type.",
                BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_DECORATION);

        row += 20;
        x = left;
        saplingWeightBox = smallTextBox(x, row, saplingWeight);
        saplingWeightBox.m_94151_(value -> saplingWeight = value);
        saplingWeightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Sapling generation weight.")));
        m_142416_(saplingWeightBox);
        // x moves by gap and the button is placed 30 px further on, past the 30 px weight box.
        x += gap;
        x = addActionButton("Sap Wt", x + 30, row, 54, 18, editable, "Write only the sapling generation weight.",
                BrowserActionMessage.Action.STRUCTURE_SAPLING_WEIGHT) + gap;
        decorationWeightBox = smallTextBox(x, row, decorationWeight);
        decorationWeightBox.m_94151_(value -> decorationWeight = value);
        decorationWeightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Decoration generation weight.")));
        m_142416_(decorationWeightBox);
        x += 30 + gap;
        if (x + 54 <= right) {
            addActionButton("Dec Wt", x, row, 54, 18, editable, "Write only the decoration generation weight.",
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_WEIGHT);
        }

        row += 20;
        x = left;
        // The shift row needs 128 px. If it does not fit, the boxes stay null and the shiftX,
        // shiftY and shiftZ strings are used.
        if (x + 128 <= right) {
            shiftXBox = smallTextBox(x, row, shiftX);
            shiftXBox.m_94151_(value -> shiftX = value);
            shiftXBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Sapling/decoration spawn shift X.")));
            m_142416_(shiftXBox);
            x += 30 + gap;
            shiftYBox = smallTextBox(x, row, shiftY);
            shiftYBox.m_94151_(value -> shiftY = value);
            shiftYBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Sapling/decoration spawn shift Y.")));
            m_142416_(shiftYBox);
            x += 30 + gap;
            shiftZBox = smallTextBox(x, row, shiftZ);
            shiftZBox.m_94151_(value -> shiftZ = value);
            shiftZBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Sapling/decoration spawn shift Z.")));
            m_142416_(shiftZBox);
            x += 30 + gap;
            addActionButton("Shift", x, row, 38, 18, editable, "Write the X/Y/Z sapling or decoration spawn shift to this structure.",
                    BrowserActionMessage.Action.STRUCTURE_GEN_SHIFT);
        } else {
            shiftXBox = null;
            shiftYBox = null;
            shiftZBox = null;
        }

        row += 20;
        addActionButton("Valid", left, row, 44, 18, true, "Run a read-only generation readiness check.",
                BrowserActionMessage.Action.STRUCTURE_GEN_VALIDATE);
    }

    /**
     * Village page: biome and front cycles, weight and per-village cap, the spawn shift triple,
     * and the preset, biome, front and validity buttons.
     */
    private void addVillageControls(int left, int top, int right, int gap, boolean editable) {
        this.shiftXBox = null;
        this.shiftYBox = null;
        this.shiftZBox = null;
        this.naturalWeightBox = null;
        this.naturalBaselineBox = null;
        this.saplingWeightBox = null;
        this.decorationWeightBox = null;
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;
        int row = top;
        int x = left;
        x = addButton("Bio " + villageBiome, x, row, 72, 18, true, "Cycle the village biome preset for the Village/Biome buttons.",
                () -> cycleOption(VILLAGE_BIOMES, villageBiome, value -> villageBiome = value)) + gap;
        addButton("Front " + villageFront, x, row, 78, 18, true, "Cycle the legacy village front direction.",
                () -> cycleOption(VILLAGE_FRONTS, villageFront, value -> villageFront = value));

        row += 20;
        x = left;
        villageWeightBox = smallTextBox(x, row, villageWeight);
        villageWeightBox.m_94151_(value -> villageWeight = value);
        villageWeightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Village generation weight for the bounded bridge.")));
        m_142416_(villageWeightBox);
        x += 30 + gap;
        x = addActionButton("Weight", x, row, 58, 18, editable, "Write the village generation weight.",
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_WEIGHT) + gap;
        villageCapBox = smallTextBox(x, row, villageCap);
        villageCapBox.m_94151_(value -> villageCap = value);
        villageCapBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Maximum accepted placements per detected village.")));
        m_142416_(villageCapBox);
        x += 30 + gap;
        addActionButton("Cap", x, row, 42, 18, editable, "Write the per-village placement cap.",
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_CAP);

        row += 20;
        x = left;
        villageShiftXBox = smallTextBox(x, row, villageShiftX);
        villageShiftXBox.m_94151_(value -> villageShiftX = value);
        villageShiftXBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Village spawn shift X.")));
        m_142416_(villageShiftXBox);
        x += 30 + gap;
        villageShiftYBox = smallTextBox(x, row, villageShiftY);
        villageShiftYBox.m_94151_(value -> villageShiftY = value);
        villageShiftYBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Village spawn shift Y.")));
        m_142416_(villageShiftYBox);
        x += 30 + gap;
        villageShiftZBox = smallTextBox(x, row, villageShiftZ);
        villageShiftZBox.m_94151_(value -> villageShiftZ = value);
        villageShiftZBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Village spawn shift Z.")));
        m_142416_(villageShiftZBox);
        x += 30 + gap;
        addActionButton("Shift", x, row, 44, 18, editable, "Write the village spawn shift.",
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_SHIFT);

        row += 20;
        x = left;
        x = addActionButton("Village", x, row, 58, 18, editable, "Apply a default village-piece preset using the selected biome.",
                BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_VILLAGE) + gap;
        x = addActionButton("Biome", x, row, 52, 18, editable, "Update only the village biome preset.",
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_BIOME) + gap;
        x = addActionButton("Front", x, row, 48, 18, editable, "Update only the village front direction.",
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_FRONT) + gap;
        if (x + 44 <= right) {
            addActionButton("Valid", x, row, 44, 18, true, "Run a read-only generation readiness check.",
                    BrowserActionMessage.Action.STRUCTURE_GEN_VALIDATE);
        }
    }

    /**
     * Expression page: one tab button per EXPRESSION_MODES entry, with * on the current mode, then
     * the editor for that mode on the next row.
     */
    private void addExpressionControls(int left, int top, int right, int gap, boolean editable) {
        this.shiftXBox = null;
        this.shiftYBox = null;
        this.shiftZBox = null;
        this.naturalWeightBox = null;
        this.naturalBaselineBox = null;
        this.saplingWeightBox = null;
        this.decorationWeightBox = null;
        this.villageWeightBox = null;
        this.villageCapBox = null;
        this.villageShiftXBox = null;
        this.villageShiftYBox = null;
        this.villageShiftZBox = null;
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;

        int row = top;
        int x = left;
        for (String mode : EXPRESSION_MODES) {
            int width = "dependency".equals(mode) ? 48 : 38;
            x = addButton(expressionMode.equals(mode) ? shortExpressionMode(mode) + " *" : shortExpressionMode(mode), x, row, width, 18, true,
                    "Switch expression editor target to " + mode + ".", () -> switchExpressionMode(mode)) + gap;
        }

        row += 20;
        switch (expressionMode) {
            case "natural" -> addNaturalExpressionControls(left, row, right, gap, editable);
            case "decoration" -> addDecorationExpressionControls(left, row, right, gap, editable);
            case "village" -> addVillageExpressionControls(left, row, right, gap, editable);
            default -> addDependencyExpressionControls(left, row, right, gap, editable);
        }
    }

    /**
     * The dependency box takes all the width but 104 px, at least 100. Set has no validation case,
     * so a blank expression is sent to clear the dependency.
     */
    private void addDependencyExpressionControls(int left, int row, int right, int gap, boolean editable) {
        int fieldWidth = Math.max(100, right - left - 104);
        dependencyExpressionBox = expressionBox(left, row, fieldWidth, dependencyExpression, "Dependency expression");
        dependencyExpressionBox.m_94151_(value -> dependencyExpression = value);
        m_142416_(dependencyExpressionBox);
        int x = left + fieldWidth + gap;
        x = addActionButton("Set", x, row, 42, 18, editable, "Write the dependency expression. Blank means no dependency.",
                BrowserActionMessage.Action.STRUCTURE_DEPENDENCY_EXPRESSION) + gap;
        addActionButton("Show", x, row, 48, 18, true, "Print full expression metadata details to chat.",
                BrowserActionMessage.Action.STRUCTURE_EXPR_SHOW);
    }

    /**
     * Box width is right - left - 116, kept within 82..126 and shared by the biome and dimension
     * boxes. Allow and Deny check only that the expression is non-blank; Biome Wt and Add Dim also
     * check the weight.
     */
    private void addNaturalExpressionControls(int left, int row, int right, int gap, boolean editable) {
        int fieldWidth = Math.max(82, Math.min(126, right - left - 116));
        naturalBiomeExpressionBox = expressionBox(left, row, fieldWidth, naturalBiomeExpression, "Natural biome expression");
        naturalBiomeExpressionBox.m_94151_(value -> naturalBiomeExpression = value);
        m_142416_(naturalBiomeExpressionBox);
        int x = left + fieldWidth + gap;
        x = addActionButton("Allow", x, row, 46, 18, editable, "Append a natural biome allow rule with weight 1.",
                BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_ALLOW) + gap;
        x = addActionButton("Deny", x, row, 42, 18, editable, "Append a natural biome deny rule with weight 0.",
                BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_DENY) + gap;
        addActionButton("Clr", x, row, 34, 18, editable, "Clear natural biome rules.",
                BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_CLEAR);

        row += 20;
        naturalBiomeWeightBox = smallTextBox(left, row, naturalBiomeWeight);
        naturalBiomeWeightBox.m_94151_(value -> naturalBiomeWeight = value);
        naturalBiomeWeightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Weight for the natural biome rule.")));
        m_142416_(naturalBiomeWeightBox);
        x = left + 30 + gap;
        addActionButton("Biome Wt", x, row, 70, 18, editable, "Append a weighted natural biome rule.",
                BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_WEIGHT);

        row += 20;
        naturalDimensionExpressionBox = expressionBox(left, row, fieldWidth, naturalDimensionExpression, "Natural dimension expression");
        naturalDimensionExpressionBox.m_94151_(value -> naturalDimensionExpression = value);
        m_142416_(naturalDimensionExpressionBox);
        x = left + fieldWidth + gap;
        naturalDimensionWeightBox = smallTextBox(x, row, naturalDimensionWeight);
        naturalDimensionWeightBox.m_94151_(value -> naturalDimensionWeight = value);
        naturalDimensionWeightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Weight for the natural dimension rule.")));
        m_142416_(naturalDimensionWeightBox);
        x += 30 + gap;
        x = addActionButton("Add Dim", x, row, 60, 18, editable, "Append a custom natural dimension rule.",
                BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_ADD) + gap;
        addActionButton("Clr", x, row, 34, 18, editable, "Clear natural dimension rules.",
                BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_CLEAR);
    }

    /**
     * Same layout and checks as the natural expression editor, applied to the decoration rules.
     */
    private void addDecorationExpressionControls(int left, int row, int right, int gap, boolean editable) {
        int fieldWidth = Math.max(82, Math.min(126, right - left - 116));
        decorationBiomeExpressionBox = expressionBox(left, row, fieldWidth, decorationBiomeExpression, "Decoration biome expression");
        decorationBiomeExpressionBox.m_94151_(value -> decorationBiomeExpression = value);
        m_142416_(decorationBiomeExpressionBox);
        int x = left + fieldWidth + gap;
        x = addActionButton("Allow", x, row, 46, 18, editable, "Append a decoration biome allow rule with weight 1.",
                BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_ALLOW) + gap;
        x = addActionButton("Deny", x, row, 42, 18, editable, "Append a decoration biome deny rule with weight 0.",
                BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_DENY) + gap;
        addActionButton("Clr", x, row, 34, 18, editable, "Clear decoration biome rules.",
                BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_CLEAR);

        row += 20;
        decorationBiomeWeightBox = smallTextBox(left, row, decorationBiomeWeight);
        decorationBiomeWeightBox.m_94151_(value -> decorationBiomeWeight = value);
        decorationBiomeWeightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Weight for the decoration biome rule.")));
        m_142416_(decorationBiomeWeightBox);
        x = left + 30 + gap;
        addActionButton("Biome Wt", x, row, 70, 18, editable, "Append a weighted decoration biome rule.",
                BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_WEIGHT);

        row += 20;
        decorationDimensionExpressionBox = expressionBox(left, row, fieldWidth, decorationDimensionExpression, "Decoration dimension expression");
        decorationDimensionExpressionBox.m_94151_(value -> decorationDimensionExpression = value);
        m_142416_(decorationDimensionExpressionBox);
        x = left + fieldWidth + gap;
        decorationDimensionWeightBox = smallTextBox(x, row, decorationDimensionWeight);
        decorationDimensionWeightBox.m_94151_(value -> decorationDimensionWeight = value);
        decorationDimensionWeightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Weight for the decoration dimension rule.")));
        m_142416_(decorationDimensionWeightBox);
        x += 30 + gap;
        x = addActionButton("Add Dim", x, row, 60, 18, editable, "Append a custom decoration dimension rule.",
                BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_ADD) + gap;
        addActionButton("Clr", x, row, 34, 18, editable, "Clear decoration dimension rules.",
                BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_CLEAR);
    }

    /**
     * A single expression box and a Set button. With no validation case, a blank value is sent,
     * which the tooltip describes as any village biome.
     */
    private void addVillageExpressionControls(int left, int row, int right, int gap, boolean editable) {
        int fieldWidth = Math.max(108, right - left - 52);
        villageBiomeExpressionBox = expressionBox(left, row, fieldWidth, villageBiomeExpression, "Village biome expression");
        villageBiomeExpressionBox.m_94151_(value -> villageBiomeExpression = value);
        m_142416_(villageBiomeExpressionBox);
        addActionButton("Set", left + fieldWidth + gap, row, 42, 18, editable, "Write a custom village biome expression. Blank means any village biome.",
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_BIOME_EXPRESSION);
    }

    /**
     * Transformer page: three presets, ruins strength with Set Ruin, clear buttons for each
     * supported transformer or all of them, and Show. The clear buttons are plain buttons: they
     * are not re-checked every frame, but sendAction still validates transformClearTarget when one
     * is clicked.
     */
    private void addTransformerControls(int left, int top, int gap, boolean editable) {
        this.shiftXBox = null;
        this.shiftYBox = null;
        this.shiftZBox = null;
        this.naturalWeightBox = null;
        this.naturalBaselineBox = null;
        this.saplingWeightBox = null;
        this.decorationWeightBox = null;
        this.villageWeightBox = null;
        this.villageCapBox = null;
        this.villageShiftXBox = null;
        this.villageShiftYBox = null;
        this.villageShiftZBox = null;
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;

        int row = top;
        int x = left;
        x = addActionButton("Blend", x, row, 48, 18, editable, "Add terrain-blending transformer metadata for natural-floor marker blocks.",
                BrowserActionMessage.Action.STRUCTURE_TRANSFORM_PRESET_BLEND) + gap;
        x = addActionButton("NatAir", x, row, 52, 18, editable, "Add natural-air cleanup metadata for natural-air marker blocks.",
                BrowserActionMessage.Action.STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR) + gap;
        x = addActionButton("KeepAir", x, row, 58, 18, editable, "Preserve ordinary exported air instead of clearing existing world blocks.",
                BrowserActionMessage.Action.STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR) + gap;

        row += 20;
        x = left;
        x = addButton("Ruin " + ruinsStrength, x, row, 82, 18, true, "Cycle ruins preset strength for the Set Ruin button.",
                () -> cycleOption(RUINS_STRENGTHS, ruinsStrength, value -> ruinsStrength = value)) + gap;
        addActionButton("Set Ruin", x, row, 66, 18, editable, "Apply the selected ruins decay preset.",
                BrowserActionMessage.Action.STRUCTURE_TRANSFORM_PRESET_RUINS);

        row += 20;
        x = left;
        x = addButton("Clr All", x, row, 58, 18, editable, "Remove all supported transformer presets while preserving unknown old transformer data.",
                () -> sendTransformClear("all_supported")) + gap;
        x = addButton("Clr Ruin", x, row, 64, 18, editable, "Remove only the supported ruins transformer.",
                () -> sendTransformClear("ruins")) + gap;
        addActionButton("Show", x, row, 44, 18, true, "Print transformer metadata details to chat.",
                BrowserActionMessage.Action.STRUCTURE_TRANSFORM_SHOW);

        row += 20;
        x = left;
        x = addButton("Clr Blend", x, row, 70, 18, editable, "Remove only the supported terrain-blend transformer.",
                () -> sendTransformClear("blend")) + gap;
        x = addButton("Clr Air", x, row, 58, 18, editable, "Remove only the supported natural-air transformer.",
                () -> sendTransformClear("natural_air")) + gap;
        // The bound is f_96543_ - 12, the same value passed as right elsewhere, since this method
        // does not receive right.
        if (x + 68 <= this.f_96543_ - 12) {
            addButton("Clr Keep", x, row, 68, 18, editable, "Remove only the supported preserve-air transformer.",
                    () -> sendTransformClear("preserve_air"));
        }
    }

    /**
     * Metadata page: an editable-copy id with its copy button, then authors, comment and weblink
     * boxes, each with a write button to its right. fieldWidth is right - left - 84, kept within
     * 78..120.
     */
    private void addMetadataControls(int left, int top, int right, int gap, BrowserResponseMessage.Detail detail,
                                     BrowserResponseMessage.Generation generation, boolean editable) {
        this.shiftXBox = null;
        this.shiftYBox = null;
        this.shiftZBox = null;
        this.naturalWeightBox = null;
        this.naturalBaselineBox = null;
        this.saplingWeightBox = null;
        this.decorationWeightBox = null;
        this.villageWeightBox = null;
        this.villageCapBox = null;
        this.villageShiftXBox = null;
        this.villageShiftYBox = null;
        this.villageShiftZBox = null;

        int row = top;
        int fieldWidth = Math.max(78, Math.min(120, right - left - 84));
        int buttonX = left + fieldWidth + gap;
        // copyStructureId is filled from the selected id only when blank, so a typed id survives
        // rebuilds until the selection changes.
        if (copyStructureId.isBlank()) copyStructureId = defaultCopyId(detail.id());
        copyStructureBox = new EditBox(this.f_96547_, left, row, fieldWidth, 18, Component.m_237113_("editable copy id"));
        copyStructureBox.m_94144_(copyStructureId);
        copyStructureBox.m_94151_(value -> copyStructureId = value);
        copyStructureBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("New config structure id for a safe editable copy.")));
        m_142416_(copyStructureBox);
        // Passed true rather than editable, so the copy button stays usable on read-only sources;
        // the label switches between Duplicate and Make edit.
        addActionButton(generation.editable() ? "Duplicate" : "Make edit", buttonX, row, Math.max(74, right - buttonX), 18, true,
                "Copy the selected structure into config so it can be edited safely.", BrowserActionMessage.Action.STRUCTURE_COPY_TO_CONFIG);

        row += 22;
        metadataAuthorsBox = metadataBox(left, row, fieldWidth, metadataAuthors, "authors");
        metadataAuthorsBox.m_94151_(value -> metadataAuthors = value);
        m_142416_(metadataAuthorsBox);
        addActionButton("Authors", buttonX, row, Math.max(68, right - buttonX), 18, editable,
                "Write the authors metadata field on this editable structure.", BrowserActionMessage.Action.STRUCTURE_METADATA_AUTHORS);

        row += 22;
        metadataCommentBox = metadataBox(left, row, fieldWidth, metadataComment, "comment");
        metadataCommentBox.m_94151_(value -> metadataComment = value);
        m_142416_(metadataCommentBox);
        addActionButton("Comment", buttonX, row, Math.max(68, right - buttonX), 18, editable,
                "Write the comment metadata field on this editable structure.", BrowserActionMessage.Action.STRUCTURE_METADATA_COMMENT);

        row += 22;
        metadataWeblinkBox = metadataBox(left, row, fieldWidth, metadataWeblink, "weblink");
        metadataWeblinkBox.m_94151_(value -> metadataWeblink = value);
        m_142416_(metadataWeblinkBox);
        addActionButton("Weblink", buttonX, row, Math.max(68, right - buttonX), 18, editable,
                "Write the weblink metadata field on this editable structure.", BrowserActionMessage.Action.STRUCTURE_METADATA_WEBLINK);
    }

    /**
     * Plain button without a tooltip; returns its right edge for chaining.
     */
    private int addButton(String label, int x, int y, int width, int height, boolean active, Runnable action) {
        return addButton(label, x, y, width, height, active, null, action);
    }

    /**
     * Button whose click runs action. It is not tracked in actionButtons, so its active flag is
     * fixed at build time.
     */
    private int addButton(String label, int x, int y, int width, int height, boolean active, String tooltip, Runnable action) {
        Button button = Button.m_253074_(Component.m_237113_(label), ignored -> action.run()).m_252987_(x, y, width, height).m_253136_();
        if (tooltip != null && !tooltip.isBlank()) {
            button.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
        }
        button.f_93623_ = active;
        m_142416_(button);
        return x + width;
    }

    /**
     * Action button that sends its action directly, with nothing run first.
     */
    private int addActionButton(String label, int x, int y, int width, int height, boolean active, String tooltip, BrowserActionMessage.Action action) {
        return addActionButton(label, x, y, width, height, active, tooltip, () -> {}, action);
    }

    /**
     * Action button whose click runs beforeSend, then sendAction. It is kept in actionButtons with
     * its base flag so that updateActionButtons can re-check it each frame.
     */
    private int addActionButton(String label, int x, int y, int width, int height, boolean active, String tooltip,
                                Runnable beforeSend, BrowserActionMessage.Action action) {
        Button button = Button.m_253074_(Component.m_237113_(label), ignored -> {
            beforeSend.run();
            sendAction(action);
        }).m_252987_(x, y, width, height).m_253136_();
        if (tooltip != null && !tooltip.isBlank()) {
            button.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
        }
        // Initial state: active only if the caller allows it and the action validates right now.
        button.f_93623_ = active && validationForAction(action).isEmpty();
        actionButtons.add(new ActionButton(button, active, action));
        m_142416_(button);
        return x + width;
    }

    /**
     * Recomputes each action button from its base flag and a fresh validation, so typing a valid
     * value enables a button and a bad value disables it without a rebuild.
     */
    private void updateActionButtons() {
        for (ActionButton actionButton : actionButtons) {
            actionButton.button().f_93623_ = actionButton.baseActive() && validationForAction(actionButton.action()).isEmpty();
        }
    }

    /**
     * Draw order: refresh the action buttons, call m_280273_, draw the title, then the header or
     * the page and status text, then the panel for the tab, with super.m_88315_ last in both
     * branches.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        updateActionButtons();
        m_280273_(graphics);
        graphics.m_280430_(this.f_96547_, this.f_96539_, 12, 10, 0xFFFFFF);
        boolean authorMode = tab == BrowserRequestMessage.Tab.AUTHORING;
        boolean generationMode = generationPanelOpen && tab == BrowserRequestMessage.Tab.STRUCTURES;
        if (authorMode) {
            renderAuthoringHeader(graphics);
        } else {
            // Page line for the list tabs, for example Page 2/5 (93 total).
            graphics.m_280430_(this.f_96547_, Component.m_237113_("Page " + response.page() + "/" + response.pageCount() + " (" + response.total() + " total)"), 12, 44, 0xC8C8C8);
            // With the generation panel open, the status drops to f_96544_ - 10 and is cut to 34
            // characters. Otherwise it sits at f_96544_ - 28 at full length.
            int statusY = generationMode ? f_96544_ - 10 : f_96544_ - 28;
            String statusText = generationMode ? trim(status, 34) : status;
            graphics.m_280430_(this.f_96547_, Component.m_237113_(statusText), 12, statusY, statusSuccess ? 0xB7F7B7 : 0xFF9090);
        }

        if (tab == BrowserRequestMessage.Tab.AUTHORING) {
            renderAuthoringPanel(graphics, 12, 56, 204, 56);
            super.m_88315_(graphics, mouseX, mouseY, partialTicks);
            return;
        }

        int detailX = 204;
        int detailY = 54;
        Optional<BrowserResponseMessage.Detail> detail = response.detail();
        if (detail.isPresent()) {
            BrowserResponseMessage.Detail value = detail.get();
            // The generation editor replaces the plain detail only when the panel is open on
            // structures and generation info is present.
            if (tab == BrowserRequestMessage.Tab.STRUCTURES && generationPanelOpen && value.generation().isPresent()) {
                renderGenerationEditor(graphics, detailX, detailY, value, value.generation().orElseThrow());
            } else {
                graphics.m_280430_(this.f_96547_, Component.m_237113_(value.title()), detailX, detailY, 0xFFFFFF);
                int y = detailY + 14;
                // Detail lines are cut to (f_96543_ - 216) / 6 characters, at least 32, so 640
                // gives 70. Drawing stops once y passes detailTextBottom, so with f_96544_ 300 the
                // last line drawn starts at 188 at most.
                for (String line : value.lines()) {
                    graphics.m_280430_(this.f_96547_, Component.m_237113_(trim(line, Math.max(32, (this.f_96543_ - detailX - 12) / 6))), detailX, y, 0xD8D8D8);
                    y += 11;
                    if (y > detailTextBottom()) break;
                }
            }
        } else {
            graphics.m_280430_(this.f_96547_, Component.m_237113_("Select an entry to see details."), detailX, detailY, 0xD8D8D8);
        }

        // The label sits 12 px above the action row, over the convert box.
        if (this.convertBox != null) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_("Convert id"), this.convertBox.m_252754_(), f_96544_ - 68, 0xA0A0A0);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Header for the authoring tab. A page message from authorPageMessage takes priority over the
     * status and brings its own color, long status texts are shortened by authorHeaderStatus, and
     * a blank result draws only the heading.
     */
    private void renderAuthoringHeader(GuiGraphics graphics) {
        String heading = "Authoring workflow";
        int headingColor = 0xC8C8C8;
        PageMessage pageMessage = authorPageMessage().orElse(null);
        String displayedStatus = authorHeaderStatus(pageMessage != null ? pageMessage.text() : status);
        int statusColor = pageMessage != null ? pageMessage.color() : (statusSuccess ? 0xB7F7B7 : 0xFF9090);
        if (displayedStatus == null || displayedStatus.isBlank()) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_(heading), 12, 44, headingColor);
            return;
        }

        // The status starts 14 px after the heading. If less than 72 px would remain, it is drawn
        // alone over the full width instead.
        int statusX = 12 + this.f_96547_.m_92895_(heading) + 14;
        int available = this.f_96543_ - statusX - 12;
        if (available >= 72) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_(heading), 12, 44, headingColor);
            drawTrimmed(graphics, displayedStatus, statusX, 44, statusColor, available);
        } else {
            drawTrimmed(graphics, displayedStatus, 12, 44, statusColor, this.f_96543_ - 24);
        }
    }

    /**
     * The left column runs to 12 px before rightX and the right column to 12 px before f_96543_,
     * each at least 48 px.
     */
    private int authorLeftColumnWidth(int leftX, int rightX) {
        return Math.max(48, rightX - leftX - 12);
    }

    private int authorRightColumnWidth(int rightX) {
        return Math.max(48, this.f_96543_ - rightX - 12);
    }

    private void drawTrimmed(GuiGraphics graphics, String text, int x, int y, int color, int maxPixels) {
        graphics.m_280430_(this.f_96547_, Component.m_237113_(trimToWidth(text, maxPixels)), x, y, color);
    }

    /**
     * Cuts value to fit maxPixels as measured by m_92895_, adding ... when cut. A binary search
     * finds the longest prefix that fits maxPixels minus the suffix. Returns empty for null,
     * empty, a non-positive limit, or a limit no wider than the suffix.
     */
    private String trimToWidth(String value, int maxPixels) {
        if (value == null || value.isEmpty() || maxPixels <= 0) return "";
        if (this.f_96547_.m_92895_(value) <= maxPixels) return value;
        String suffix = "...";
        int suffixWidth = this.f_96547_.m_92895_(suffix);
        if (maxPixels <= suffixWidth) return "";
        int low = 0;
        int high = value.length();
        int available = maxPixels - suffixWidth;
        // Invariant: the prefix of length low fits and no prefix longer than high fits. mid rounds
        // up, so low = mid always makes progress and the loop ends.
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (this.f_96547_.m_92895_(value.substring(0, mid)) <= available) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return value.substring(0, low) + suffix;
    }

    /**
     * Shortens known long messages for the one-line header. Both Typed prefixes match the info
     * texts built in authorPageMessage. Other texts pass unchanged and are later cut by
     * drawTrimmed.
     */
    private String authorHeaderStatus(String value) {
        if (value == null) return "";
        if (value.startsWith("Select pos1 and pos2")) return "Select pos1 + pos2 first.";
        if (value.startsWith("Complete pos1 and pos2")) return "Select pos1 + pos2 first.";
        if (value.startsWith("Typed script fields are unapplied")) return "Script fields need Apply.";
        if (value.startsWith("Typed selection fields need")) return "Selection fields need Apply.";
        return value;
    }

    /**
     * Returns the first validation error among the page's write actions, in error color. Failing
     * that, it returns an info notice when typed fields differ from the server state. LOOK_POS1
     * stands for both look buttons, since they check the same range. Markers have no fields and
     * never produce a message.
     */
    private Optional<PageMessage> authorPageMessage() {
        return switch (authoringPage) {
            case SELECT -> firstInvalid(BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS1,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS2,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_LOOK_POS1,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_MOVE,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_RESIZE)
                    .or(() -> authorSelectionDirty() ? Optional.of(PageMessage.info("Typed selection fields need Set/Move/Grow/Shrink.")) : Optional.empty());
            case CLIPBOARD -> firstInvalid(BrowserActionMessage.Action.AUTHOR_EXPORT_RCST,
                    BrowserActionMessage.Action.AUTHOR_EXPORT_SCHEM);
            case MARKERS -> Optional.empty();
            case SCRIPTS -> firstInvalid(BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_LOOK,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_ADD,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SHIFT,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_FRONT,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_TRANSFORM)
                    .or(() -> authorScriptDirty()
                            ? Optional.of(PageMessage.info("Typed script fields are unapplied. Press Set/Shift/Front/Xform."))
                            : Optional.empty());
        };
    }

    /**
     * Without authoring state in the reply, only an error line is drawn.
     */
    private void renderAuthoringPanel(GuiGraphics graphics, int leftX, int leftY, int rightX, int rightY) {
        Optional<BrowserResponseMessage.Authoring> state = response.authoring();
        if (state.isEmpty()) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_("Authoring state unavailable."), leftX, leftY, 0xFF9090);
            return;
        }
        BrowserResponseMessage.Authoring authoring = state.get();
        switch (authoringPage) {
            case SELECT -> renderAuthorSelectionPanel(graphics, authoring, leftX, leftY, rightX);
            case CLIPBOARD -> renderAuthorClipboardPanel(graphics, authoring, leftX, leftY, rightX, rightY);
            case MARKERS -> renderAuthorMarkersPanel(graphics, authoring, leftX, leftY, rightX);
            case SCRIPTS -> renderAuthorScriptsPanel(graphics, authoring, leftX, leftY, rightX);
        }
    }

    /**
     * maxLeft divides the column width by 6 to get a character count; with leftX 12 and rightX 204
     * it is 30.
     */
    private void renderAuthorSelectionPanel(GuiGraphics graphics, BrowserResponseMessage.Authoring authoring, int leftX, int leftY, int rightX) {
        int maxLeft = Math.max(22, (rightX - leftX - 12) / 6);
        graphics.m_280430_(this.f_96547_, Component.m_237113_("Selection precision"), leftX, leftY, 0xFFFFFF);
        graphics.m_280430_(this.f_96547_, Component.m_237113_("pos1: " + authoring.pos1().map(Vec3i::m_123344_).orElse("unset")), leftX, leftY + 14, 0xD8D8D8);
        graphics.m_280430_(this.f_96547_, Component.m_237113_("pos2: " + authoring.pos2().map(Vec3i::m_123344_).orElse("unset")), leftX, leftY + 26, 0xD8D8D8);
        if (authoring.complete()) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_(trim(authoring.selectionDescription(), maxLeft)), leftX, leftY + 38, 0xD8D8D8);
            // The volume line's color follows selectionWithinLimit.
            graphics.m_280430_(this.f_96547_, Component.m_237113_("volume: " + authoring.selectionVolume() + " / " + authoring.maxVolume()), leftX, leftY + 50, authoring.selectionWithinLimit() ? 0xB7F7B7 : 0xFF9090);
        } else {
            graphics.m_280430_(this.f_96547_, Component.m_237113_("Set both corners. Cuboids are inclusive."), leftX, leftY + 38, 0xFFB070);
            graphics.m_280430_(this.f_96547_, Component.m_237113_("Look buttons can select air targets."), leftX, leftY + 50, 0xD8D8D8);
        }
        graphics.m_280430_(this.f_96547_, Component.m_237113_("Look range: " + selectionLookRange), rightX, leftY, 0xB8D8FF);
        graphics.m_280430_(this.f_96547_, Component.m_237113_("Move fields: X Y Z"), rightX, leftY + 14, 0xD8D8D8);
        graphics.m_280430_(this.f_96547_, Component.m_237113_("Resize face: " + selectionResizeFace), rightX, leftY + 26, 0xD8D8D8);
    }

    private void renderAuthorClipboardPanel(GuiGraphics graphics, BrowserResponseMessage.Authoring authoring, int leftX, int leftY, int rightX, int rightY) {
        int leftWidth = authorLeftColumnWidth(leftX, rightX);
        int rightWidth = authorRightColumnWidth(rightX);
        drawTrimmed(graphics, "Selection", leftX, leftY, 0xFFFFFF, leftWidth);
        if (authoring.complete()) {
            drawTrimmed(graphics, authoring.selectionDescription(), leftX, leftY + 14, 0xD8D8D8, leftWidth);
            drawTrimmed(graphics, authoring.selectionVolume() + " / " + authoring.maxVolume() + " blocks", leftX, leftY + 26, authoring.selectionWithinLimit() ? 0xB7F7B7 : 0xFF9090, leftWidth);
        } else {
            drawTrimmed(graphics, "Select pos1 + pos2 first.", leftX, leftY + 14, 0xFFB070, leftWidth);
            drawTrimmed(graphics, "Use Select or selector items.", leftX, leftY + 26, 0xD8D8D8, leftWidth);
        }
        drawTrimmed(graphics, "Clipboard", rightX, rightY, 0xFFFFFF, rightWidth);
        if (authoring.clipboardPresent()) {
            drawTrimmed(graphics, authoring.clipboardDescription(), rightX, rightY + 14, 0xD8D8D8, rightWidth);
            drawTrimmed(graphics, authoring.clipboardWidth() + "x" + authoring.clipboardHeight() + "x" + authoring.clipboardLength() + ", " + authoring.clipboardVolume() + " blocks", rightX, rightY + 26, 0xD8D8D8, rightWidth);
        } else {
            drawTrimmed(graphics, "No clipboard yet.", rightX, rightY + 14, 0xFFB070, rightWidth);
            drawTrimmed(graphics, "Copy a complete selection first.", rightX, rightY + 26, 0xD8D8D8, rightWidth);
        }
    }

    private void renderAuthorMarkersPanel(GuiGraphics graphics, BrowserResponseMessage.Authoring authoring, int leftX, int leftY, int rightX) {
        int leftWidth = authorLeftColumnWidth(leftX, rightX);
        int rightWidth = authorRightColumnWidth(rightX);
        drawTrimmed(graphics, "Marker painting", leftX, leftY, 0xFFFFFF, leftWidth);
        if (authoring.complete()) {
            drawTrimmed(graphics, authoring.selectionDescription(), leftX, leftY + 14, 0xD8D8D8, leftWidth);
        } else {
            drawTrimmed(graphics, "Select before painting markers.", leftX, leftY + 14, 0xFFB070, leftWidth);
        }
        drawTrimmed(graphics, "Marker fills are undoable.", leftX, leftY + 26, 0xB8D8FF, leftWidth);
        drawTrimmed(graphics, "Nat air clears; Nat floor blends.", rightX, leftY, 0xD8D8D8, rightWidth);
        drawTrimmed(graphics, "Neg space preserves world blocks.", rightX, leftY + 14, 0xD8D8D8, rightWidth);
    }

    private void renderAuthorScriptsPanel(GuiGraphics graphics, BrowserResponseMessage.Authoring authoring, int leftX, int leftY, int rightX) {
        int leftWidth = authorLeftColumnWidth(leftX, rightX);
        int rightWidth = authorRightColumnWidth(rightX);
        drawTrimmed(graphics, "Script marker target", leftX, leftY, 0xFFFFFF, leftWidth);
        drawTrimmed(graphics, authoring.scriptTarget().map(Vec3i::m_123344_).orElse("unset"), leftX, leftY + 14, 0xD8D8D8, leftWidth);
        drawTrimmed(graphics, "Command + strucGen markers.", leftX, leftY + 26, 0xB8D8FF, leftWidth);
        drawTrimmed(graphics, "Current marker", rightX, leftY, 0xFFFFFF, rightWidth);
        int color = authoring.scriptMarkerPresent() ? 0xD8D8D8 : 0xFFB070;
        drawTrimmed(graphics, authoring.scriptSummary(), rightX, leftY + 14, color, rightWidth);
        drawTrimmed(graphics, "Spawn=" + authoring.scriptSpawnTriggerable() + ", redstone=" + authoring.scriptRedstoneTriggerable(), rightX, leftY + 26, 0xD8D8D8, rightWidth);
    }

    /**
     * Draws the editor header, source and types lines, then one or two page-specific lines; the
     * second is drawn only if at least 10 px remain above generationControlsTop. maxChars is
     * (f_96543_ - x - 12) / 6, at least 28.
     */
    private void renderGenerationEditor(GuiGraphics graphics, int x, int y, BrowserResponseMessage.Detail detail, BrowserResponseMessage.Generation generation) {
        int maxChars = Math.max(28, (this.f_96543_ - x - 12) / 6);
        int controlsTop = generationControlsTop();
        // The id gets 18 fewer characters than maxChars, leaving room for the prefix.
        graphics.m_280430_(this.f_96547_, Component.m_237113_("Generation Editor: " + trim(detail.id(), maxChars - 18)), x, y, 0xFFFFFF);
        graphics.m_280430_(this.f_96547_, Component.m_237113_("Source: " + generation.sourceKind() + (generation.editable() ? " (editable)" : " (read-only)")), x, y + 14, generation.editable() ? 0xB7F7B7 : 0xFFB070);
        int lineY = y + 26;
        if (!generation.editable()) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Export or convert a config copy before editing.", maxChars)), x, lineY, 0xFFB070);
            lineY += 12;
        }
        graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Types: " + generation.generationTypes(), maxChars)), x, lineY, 0xD8D8D8);
        lineY += 12;
        if (generationEditorPage == GenerationEditorPage.TRANSFORM) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Transform: " + generation.transformerSummary(), maxChars)), x, lineY, 0xB8D8FF);
            lineY += 12;
            if (controlsTop - lineY >= 10) {
                graphics.m_280430_(this.f_96547_, Component.m_237113_(trim(generation.validationSummary(), maxChars)), x, lineY, 0xB8D8FF);
            }
        } else if (generationEditorPage == GenerationEditorPage.TRIGGER) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Sapling: " + generation.saplingSummary(), maxChars)), x, lineY, 0xD8D8D8);
            lineY += 12;
            if (controlsTop - lineY >= 10) {
                graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Decoration: " + generation.decorationSummary(), maxChars)), x, lineY, 0xD8D8D8);
            }
        } else if (generationEditorPage == GenerationEditorPage.METADATA) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Authors: " + blank(generation.authors(), "none"), maxChars)), x, lineY, 0xD8D8D8);
            lineY += 12;
            if (controlsTop - lineY >= 10) {
                graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Comment: " + blank(generation.comment(), "none"), maxChars)), x, lineY, 0xD8D8D8);
            }
        } else if (generationEditorPage == GenerationEditorPage.VILLAGE) {
            graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Village: " + generation.villageSummary(), maxChars)), x, lineY, 0xD8D8D8);
            lineY += 12;
            if (controlsTop - lineY >= 10) {
                graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Bridge: bounded deferred village pieces", maxChars)), x, lineY, 0xB8D8FF);
            }
        } else if (generationEditorPage == GenerationEditorPage.EXPRESSION) {
            BrowserResponseMessage.GenerationEditState state = generation.editState();
            graphics.m_280430_(this.f_96547_, Component.m_237113_(trim(state.dependencySummary(), maxChars)), x, lineY, 0xB8D8FF);
            lineY += 12;
            // Summary for the current expression mode; dependency mode shows the expression syntax
            // instead.
            String summary = switch (expressionMode) {
                case "natural" -> "Nat: " + state.naturalBiomeSummary() + "; " + state.naturalDimensionSummary();
                case "decoration" -> "Dec: " + state.decorationBiomeSummary() + "; " + state.decorationDimensionSummary();
                case "village" -> "Village biome: " + blank(state.villageBiomeExpression(), "any");
                default -> "Syntax: mod:id, $id, !, &, |, parentheses";
            };
            if (controlsTop - lineY >= 10) {
                graphics.m_280430_(this.f_96547_, Component.m_237113_(trim(summary, maxChars)), x, lineY, 0xD8D8D8);
            }
        } else {
            graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Natural: " + generation.naturalSummary(), maxChars)), x, lineY, 0xD8D8D8);
            lineY += 12;
            if (controlsTop - lineY >= 10) {
                graphics.m_280430_(this.f_96547_, Component.m_237113_(trim("Dimension field: " + naturalDimension, maxChars)), x, lineY, 0xB8D8FF);
            }
        }
        // Copied to an effectively final local so the lambda below can use it.
        int finalLineY = lineY;
        // The page message goes 10 px above the controls and is skipped if that would place it
        // above the last line drawn.
        generationPageMessage(generation).ifPresent(message -> {
            int messageY = controlsTop - 10;
            if (messageY >= finalLineY) {
                graphics.m_280430_(this.f_96547_, Component.m_237113_(trim(message.text(), maxChars)), x, messageY, message.color());
            }
        });
    }

    /**
     * Same pattern as authorPageMessage, for the generation pages: the first failing write action,
     * otherwise a notice when typed fields differ from the server's edit state. Transform has
     * neither.
     */
    private Optional<PageMessage> generationPageMessage(BrowserResponseMessage.Generation generation) {
        BrowserResponseMessage.GenerationEditState state = generation.editState();
        return switch (generationEditorPage) {
            case NATURAL -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_NATURAL_CATEGORY,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_WEIGHT,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_BASELINE,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION)
                    .or(() -> generationNaturalDirty(state) ? Optional.of(PageMessage.info("Typed Nat values are unapplied. Press the matching button.")) : Optional.empty());
            case TRIGGER -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_SAPLING_WEIGHT,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_WEIGHT,
                    BrowserActionMessage.Action.STRUCTURE_GEN_SHIFT)
                    .or(() -> generationTriggerDirty(state) ? Optional.of(PageMessage.info("Typed Trig values are unapplied. Press preset, weight, or shift.")) : Optional.empty());
            case VILLAGE -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_VILLAGE_WEIGHT,
                    BrowserActionMessage.Action.STRUCTURE_VILLAGE_CAP,
                    BrowserActionMessage.Action.STRUCTURE_VILLAGE_SHIFT,
                    BrowserActionMessage.Action.STRUCTURE_VILLAGE_BIOME,
                    BrowserActionMessage.Action.STRUCTURE_VILLAGE_FRONT)
                    .or(() -> generationVillageDirty(state) ? Optional.of(PageMessage.info("Typed Village values are unapplied. Press the matching button.")) : Optional.empty());
            case EXPRESSION -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_DEPENDENCY_EXPRESSION,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_WEIGHT,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_ADD,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_WEIGHT,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_ADD)
                    .or(() -> generationExpressionDirty(state) ? Optional.of(PageMessage.info("Typed Expr values are unapplied. Press the matching button.")) : Optional.empty());
            case METADATA -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_COPY_TO_CONFIG)
                    .or(() -> metadataDirty(generation) ? Optional.of(PageMessage.info("Typed Meta values are unapplied. Press Authors, Comment, or Weblink.")) : Optional.empty());
            case TRANSFORM -> Optional.empty();
        };
    }

    /**
     * Argument order decides which error is shown when several actions fail.
     */
    private Optional<PageMessage> firstInvalid(BrowserActionMessage.Action... actions) {
        for (BrowserActionMessage.Action action : actions) {
            Optional<String> validation = validationForAction(action);
            if (validation.isPresent()) {
                return Optional.of(PageMessage.error(validation.get()));
            }
        }
        return Optional.empty();
    }

    /**
     * True when any typed natural value differs, after trimming, from the server's edit state.
     */
    private boolean generationNaturalDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(generationCategory, state.naturalCategory())
                || differs(naturalWeight, state.naturalWeight())
                || differs(naturalBaseline, state.naturalBaseline())
                || differs(naturalDimension, state.naturalDimension());
    }

    /**
     * Shift fields are compared with the value sharedTriggerShift would load, so a sapling shift
     * of 0 with a decoration shift of 2 matches a typed 2.
     */
    private boolean generationTriggerDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(saplingType, state.saplingType())
                || differs(saplingPattern, state.saplingPattern())
                || differs(saplingWeight, state.saplingWeight())
                || differs(decorationType, state.decorationType())
                || differs(decorationWeight, state.decorationWeight())
                || differs(shiftX, sharedTriggerShift(state.saplingShiftX(), state.decorationShiftX(), shiftX))
                || differs(shiftY, sharedTriggerShift(state.saplingShiftY(), state.decorationShiftY(), shiftY))
                || differs(shiftZ, sharedTriggerShift(state.saplingShiftZ(), state.decorationShiftZ(), shiftZ));
    }

    private boolean generationVillageDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(villageBiome, state.villageBiome())
                || differs(villageFront, state.villageFront())
                || differs(villageWeight, state.villageWeight())
                || differs(villageCap, state.villageCap())
                || differs(villageShiftX, state.villageShiftX())
                || differs(villageShiftY, state.villageShiftY())
                || differs(villageShiftZ, state.villageShiftZ());
    }

    /**
     * Only the dependency and village biome expressions are compared; the natural and decoration
     * rule boxes are not part of this check.
     */
    private boolean generationExpressionDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(dependencyExpression, state.dependencyExpression())
                || differs(villageBiomeExpression, state.villageBiomeExpression());
    }

    private boolean metadataDirty(BrowserResponseMessage.Generation generation) {
        return differs(metadataAuthors, generation.authors())
                || differs(metadataComment, generation.comment())
                || differs(metadataWeblink, generation.weblink());
    }

    /**
     * An unset corner never counts as dirty, and with no authoring state nothing does.
     */
    private boolean authorSelectionDirty() {
        Optional<BrowserResponseMessage.Authoring> state = response.authoring();
        if (state.isEmpty()) {
            return false;
        }
        BrowserResponseMessage.Authoring authoring = state.get();
        return authoring.pos1().map(pos -> differs(selectionPos1X, Integer.toString(pos.m_123341_()))
                        || differs(selectionPos1Y, Integer.toString(pos.m_123342_()))
                        || differs(selectionPos1Z, Integer.toString(pos.m_123343_())))
                .orElse(false)
                || authoring.pos2().map(pos -> differs(selectionPos2X, Integer.toString(pos.m_123341_()))
                        || differs(selectionPos2Y, Integer.toString(pos.m_123342_()))
                        || differs(selectionPos2Z, Integer.toString(pos.m_123343_())))
                .orElse(false);
    }

    private boolean authorScriptDirty() {
        Optional<BrowserResponseMessage.Authoring> state = response.authoring();
        if (state.isEmpty()) {
            return false;
        }
        return state.get().scriptTarget().map(pos -> differs(scriptTargetX, Integer.toString(pos.m_123341_()))
                        || differs(scriptTargetY, Integer.toString(pos.m_123342_()))
                        || differs(scriptTargetZ, Integer.toString(pos.m_123343_())))
                .orElse(false);
    }

    /**
     * Null and blank count as empty and both sides are trimmed, so " 5" and "5" match.
     */
    private static boolean differs(String left, String right) {
        return !blank(left, "").trim().equals(blank(right, "").trim());
    }

    /**
     * Applies a server reply. It stores the reply, adopts its tab, filter, page and selection,
     * places rowOffset on the selected row's block, loads generation and selection values into the
     * fields, updates the status, and rebuilds.
     */
    public void acceptResponse(BrowserResponseMessage message) {
        // Taken from the last response, since a row or the pager sets selectedId before asking.
        String previousSelected = response.detail().map(BrowserResponseMessage.Detail::id).orElse("");
        this.response = message;
        this.tab = message.tab();
        this.filter = message.filter();
        this.page = message.page();
        this.selectedId = message.detail().map(BrowserResponseMessage.Detail::id).orElse("");
        // A different selection clears copyStructureId, so the default copy id follows the new
        // entry.
        if (!this.selectedId.equals(previousSelected)) copyStructureId = "";
        int selectedRow = message.rows().stream().map(BrowserResponseMessage.Row::id).toList().indexOf(selectedId);
        // Block start of the selected row: row 11 with 8 slots gives 8. A selection not among the
        // rows has index -1, which gives 0.
        rowOffset = Math.max(0, selectedRow) / rowSlots() * rowSlots();
        message.detail().flatMap(BrowserResponseMessage.Detail::generation).ifPresent(generation -> {
            // Metadata fields are replaced on every reply with generation info, dropping any text
            // not yet written.
            this.metadataAuthors = generation.authors();
            this.metadataComment = generation.comment();
            this.metadataWeblink = generation.weblink();
            // Runs after the clear above, so a new selection gets a fresh default id.
            if (copyStructureId.isBlank()) copyStructureId = defaultCopyId(selectedId);
            syncGenerationEditState(generation.editState());
        });
        // Selection and script-target fields take the server's positions where present.
        message.authoring().ifPresent(this::syncSelectionFields);
        this.status = message.status();
        this.statusSuccess = message.success();
        // Rebuilds so the widgets show the new rows, detail and field values.
        rebuildScreen();
    }

    /**
     * Copies the server's edit state into the typed fields, keeping the current value whenever the
     * server's is blank. dependencyExpression is copied directly, so an empty server value clears
     * it.
     */
    private void syncGenerationEditState(BrowserResponseMessage.GenerationEditState state) {
        generationCategory = blank(state.naturalCategory(), generationCategory);
        naturalWeight = blank(state.naturalWeight(), naturalWeight);
        naturalBaseline = blank(state.naturalBaseline(), naturalBaseline);
        naturalDimension = blank(state.naturalDimension(), naturalDimension);
        saplingWeight = blank(state.saplingWeight(), saplingWeight);
        saplingType = blank(state.saplingType(), saplingType);
        saplingPattern = blank(state.saplingPattern(), saplingPattern);
        shiftX = sharedTriggerShift(state.saplingShiftX(), state.decorationShiftX(), shiftX);
        shiftY = sharedTriggerShift(state.saplingShiftY(), state.decorationShiftY(), shiftY);
        shiftZ = sharedTriggerShift(state.saplingShiftZ(), state.decorationShiftZ(), shiftZ);
        decorationWeight = blank(state.decorationWeight(), decorationWeight);
        decorationType = blank(state.decorationType(), decorationType);
        villageBiome = blank(state.villageBiome(), villageBiome);
        villageFront = blank(state.villageFront(), villageFront);
        villageWeight = blank(state.villageWeight(), villageWeight);
        villageCap = blank(state.villageCap(), villageCap);
        villageShiftX = blank(state.villageShiftX(), villageShiftX);
        villageShiftY = blank(state.villageShiftY(), villageShiftY);
        villageShiftZ = blank(state.villageShiftZ(), villageShiftZ);
        dependencyExpression = state.dependencyExpression();
        villageBiomeExpression = blank(state.villageBiomeExpression(), villageBiomeExpression);
    }

    /**
     * Picks the sapling shift unless it is blank or 0, otherwise the decoration shift, with blank
     * read as 0. Sapling 3 and decoration 1 give 3; sapling 0 and decoration 2 give 2; both blank
     * give 0.
     */
    private static String sharedTriggerShift(String saplingValue, String decorationValue, String fallback) {
        String sapling = blank(saplingValue, "0");
        String decoration = blank(decorationValue, "0");
        return !"0".equals(sapling) ? sapling : blank(decoration, fallback);
    }

    /**
     * Absent positions leave the typed values alone.
     */
    private void syncSelectionFields(BrowserResponseMessage.Authoring authoring) {
        authoring.pos1().ifPresent(pos -> {
            selectionPos1X = Integer.toString(pos.m_123341_());
            selectionPos1Y = Integer.toString(pos.m_123342_());
            selectionPos1Z = Integer.toString(pos.m_123343_());
        });
        authoring.pos2().ifPresent(pos -> {
            selectionPos2X = Integer.toString(pos.m_123341_());
            selectionPos2Y = Integer.toString(pos.m_123342_());
            selectionPos2Z = Integer.toString(pos.m_123343_());
        });
        authoring.scriptTarget().ifPresent(pos -> {
            scriptTargetX = Integer.toString(pos.m_123341_());
            scriptTargetY = Integer.toString(pos.m_123342_());
            scriptTargetZ = Integer.toString(pos.m_123343_());
        });
    }

    /**
     * Only replaces the status text and flag, with no rebuild; the next frame draws the new text.
     * sendAction and parseOrigin also use it to report local errors.
     */
    public void acceptStatus(BrowserStatusMessage message) {
        this.status = message.text();
        this.statusSuccess = message.success();
    }

    /**
     * Key code 257 or 335 while filterBox reports m_93696_ runs the same steps as Search and
     * consumes the event. All other keys go to super.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if ((keyCode == 257 || keyCode == 335) && filterBox != null && filterBox.m_93696_()) {
            readFilter();
            page = 1;
            selectedId = "";
            requestPage();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Re-selecting the current tab does nothing. Otherwise it resets page, selection and
     * rowOffset, shows a placeholder response with a loading status, sends a request, and
     * rebuilds. The generation panel closes when leaving structures.
     */
    private void switchTab(BrowserRequestMessage.Tab nextTab) {
        if (tab == nextTab) return;
        tab = nextTab;
        if (tab != BrowserRequestMessage.Tab.STRUCTURES) generationPanelOpen = false;
        page = 1;
        selectedId = "";
        rowOffset = 0;
        response = emptyResponse(nextTab);
        status = "Loading " + nextTab.name().toLowerCase() + "...";
        requestPage();
        rebuildScreen();
    }

    /**
     * Reads the filter box first, so Refresh, row clicks and the pager send whatever filter text
     * is currently typed.
     */
    private void requestPage() {
        readFilter();
        RCNetwork.sendBrowserRequest(new BrowserRequestMessage(tab, filter, page, selectedId));
    }

    /**
     * Send path for every action: read the filter, resolve the target id, require a selection
     * where needed, copy box text into the fields, validate, and parse the origin for previews
     * with exactOrigin. It then sends the payload with rotate, mirror, raw, filter and page. A
     * failed check writes the status and sends nothing.
     */
    private void sendAction(BrowserActionMessage.Action action) {
        readFilter();
        // Falls back to the detail or the first row when nothing is selected.
        String id = selectedId();
        if (requiresSelected(action) && id.isBlank()) {
            acceptStatus(new BrowserStatusMessage(false, "Select an entry first."));
            return;
        }
        // Copies every built box into its String field before validation and payload building read
        // them.
        rememberOriginFields();
        Optional<String> validation = validationForAction(action);
        if (validation.isPresent()) {
            acceptStatus(new BrowserStatusMessage(false, validation.get()));
            return;
        }
        // Non-preview actions, and previews without exactOrigin, send BlockPos.f_121853_ with the
        // exact flag false.
        BlockPos origin = BlockPos.f_121853_;
        boolean sendExactOrigin = requiresOrigin(action) && exactOrigin;
        if (sendExactOrigin) {
            Optional<BlockPos> parsedOrigin = parseOrigin();
            // parseOrigin has already set the error status.
            if (parsedOrigin.isEmpty()) {
                return;
            }
            origin = parsedOrigin.get();
        }
        RCNetwork.sendBrowserAction(new BrowserActionMessage(action, tab, id, extraForAction(action), rotate, mirror, raw, sendExactOrigin, origin, filter, page));
    }

    /**
     * Sets the clear target first, so validation and extraForAction inside sendAction see it.
     */
    private void sendTransformClear(String target) {
        transformClearTarget = target;
        sendAction(BrowserActionMessage.Action.STRUCTURE_TRANSFORM_CLEAR);
    }

    /**
     * Actions that act on the selected structure or schematic. Authoring actions, Confirm, Cancel,
     * Undo and RANDOM_STRUCTURE fall to default and need no selection.
     */
    private static boolean requiresSelected(BrowserActionMessage.Action action) {
        return switch (action) {
            case STRUCTURE_PREVIEW,
                    STRUCTURE_CHECK,
                    STRUCTURE_AUDIT,
                    SCHEMATIC_PREVIEW,
                    SCHEMATIC_CONVERT,
                    STRUCTURE_GEN_VALIDATE,
                    STRUCTURE_GEN_CLEAR,
                    STRUCTURE_GEN_PRESET_SURFACE,
                    STRUCTURE_GEN_PRESET_UNDERGROUND,
                    STRUCTURE_GEN_PRESET_NETHER_SURFACE,
                    STRUCTURE_GEN_PRESET_SAPLING,
                    STRUCTURE_GEN_PRESET_DECORATION,
                    STRUCTURE_GEN_SHIFT,
                    STRUCTURE_NATURAL_CATEGORY,
                    STRUCTURE_NATURAL_WEIGHT,
                    STRUCTURE_NATURAL_BASELINE,
                    STRUCTURE_NATURAL_DIMENSION,
                    STRUCTURE_SAPLING_WEIGHT,
                    STRUCTURE_DECORATION_WEIGHT,
                    STRUCTURE_EXPR_SHOW,
                    STRUCTURE_DEPENDENCY_EXPRESSION,
                    STRUCTURE_NATURAL_BIOME_CLEAR,
                    STRUCTURE_NATURAL_BIOME_ALLOW,
                    STRUCTURE_NATURAL_BIOME_DENY,
                    STRUCTURE_NATURAL_BIOME_WEIGHT,
                    STRUCTURE_NATURAL_DIMENSION_CLEAR,
                    STRUCTURE_NATURAL_DIMENSION_ADD,
                    STRUCTURE_DECORATION_BIOME_CLEAR,
                    STRUCTURE_DECORATION_BIOME_ALLOW,
                    STRUCTURE_DECORATION_BIOME_DENY,
                    STRUCTURE_DECORATION_BIOME_WEIGHT,
                    STRUCTURE_DECORATION_DIMENSION,
                    STRUCTURE_DECORATION_DIMENSION_CLEAR,
                    STRUCTURE_DECORATION_DIMENSION_ADD,
                    STRUCTURE_VILLAGE_BIOME_EXPRESSION,
                    STRUCTURE_GEN_PRESET_VILLAGE,
                    STRUCTURE_VILLAGE_FRONT,
                    STRUCTURE_VILLAGE_SHIFT,
                    STRUCTURE_VILLAGE_WEIGHT,
                    STRUCTURE_VILLAGE_CAP,
                    STRUCTURE_VILLAGE_BIOME,
                    STRUCTURE_TRANSFORM_SHOW,
                    STRUCTURE_TRANSFORM_PRESET_BLEND,
                    STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR,
                    STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR,
                    STRUCTURE_TRANSFORM_PRESET_RUINS,
                    STRUCTURE_TRANSFORM_CLEAR,
                    STRUCTURE_FLAG_ROTATABLE,
                    STRUCTURE_FLAG_MIRRORABLE,
                    STRUCTURE_FLAG_BLOCKING,
                    STRUCTURE_COPY_TO_CONFIG,
                    STRUCTURE_METADATA_AUTHORS,
                    STRUCTURE_METADATA_COMMENT,
                    STRUCTURE_METADATA_WEBLINK -> true;
            default -> false;
        };
    }

    /**
     * Only the two preview actions take an origin.
     */
    private static boolean requiresOrigin(BrowserActionMessage.Action action) {
        return action == BrowserActionMessage.Action.STRUCTURE_PREVIEW
                || action == BrowserActionMessage.Action.SCHEMATIC_PREVIEW;
    }

    /**
     * Client-side check of an action's inputs; empty means the action may be sent. Previews with
     * exactOrigin first check the three origin integers. Live box text is read where a box exists,
     * otherwise the String field, so the result can change between frames as the user types.
     */
    private Optional<String> validationForAction(BrowserActionMessage.Action action) {
        if (requiresOrigin(action) && exactOrigin) {
            Optional<String> originError = validateTriplet(originX, originY, originZ, "Exact origin", true, false);
            if (originError.isPresent()) return originError;
        }
        return switch (action) {
            // Converted ids follow the same rules as structure export ids.
            case SCHEMATIC_CONVERT -> validateExportId(convertBox == null ? convertId : convertBox.m_94155_(), "Converted id");
            // The presets and Set Cat all send generationCategory, so all of them check it.
            case STRUCTURE_GEN_PRESET_SURFACE, STRUCTURE_GEN_PRESET_UNDERGROUND, STRUCTURE_GEN_PRESET_NETHER_SURFACE,
                    STRUCTURE_NATURAL_CATEGORY ->
                    validateOption(generationCategory, GENERATION_CATEGORIES, "Category");
            case STRUCTURE_GEN_SHIFT -> validateTriplet(shiftX, shiftY, shiftZ, "Trigger shift", true, false);
            case STRUCTURE_NATURAL_WEIGHT -> validateNonNegativeDouble(naturalWeightBox == null ? naturalWeight : naturalWeightBox.m_94155_(), "Natural weight");
            case STRUCTURE_NATURAL_BASELINE -> validateInt(naturalBaselineBox == null ? naturalBaseline : naturalBaselineBox.m_94155_(), "Natural baseline");
            case STRUCTURE_NATURAL_DIMENSION -> validateOption(naturalDimension, DIMENSION_PRESETS, "Dimension");
            case STRUCTURE_SAPLING_WEIGHT -> validateNonNegativeDouble(saplingWeightBox == null ? saplingWeight : saplingWeightBox.m_94155_(), "Sapling weight");
            case STRUCTURE_DECORATION_WEIGHT -> validateNonNegativeDouble(decorationWeightBox == null ? decorationWeight : decorationWeightBox.m_94155_(), "Decoration weight");
            case STRUCTURE_NATURAL_BIOME_ALLOW, STRUCTURE_NATURAL_BIOME_DENY ->
                    validateNonBlank(naturalBiomeExpressionBox == null ? naturalBiomeExpression : naturalBiomeExpressionBox.m_94155_(), "Natural biome expression");
            case STRUCTURE_NATURAL_BIOME_WEIGHT ->
                    validateWeightedExpression(naturalBiomeExpressionBox == null ? naturalBiomeExpression : naturalBiomeExpressionBox.m_94155_(),
                            naturalBiomeWeightBox == null ? naturalBiomeWeight : naturalBiomeWeightBox.m_94155_(), "Natural biome");
            case STRUCTURE_NATURAL_DIMENSION_ADD ->
                    validateWeightedExpression(naturalDimensionExpressionBox == null ? naturalDimensionExpression : naturalDimensionExpressionBox.m_94155_(),
                            naturalDimensionWeightBox == null ? naturalDimensionWeight : naturalDimensionWeightBox.m_94155_(), "Natural dimension");
            case STRUCTURE_DECORATION_BIOME_ALLOW, STRUCTURE_DECORATION_BIOME_DENY ->
                    validateNonBlank(decorationBiomeExpressionBox == null ? decorationBiomeExpression : decorationBiomeExpressionBox.m_94155_(), "Decoration biome expression");
            case STRUCTURE_DECORATION_BIOME_WEIGHT ->
                    validateWeightedExpression(decorationBiomeExpressionBox == null ? decorationBiomeExpression : decorationBiomeExpressionBox.m_94155_(),
                            decorationBiomeWeightBox == null ? decorationBiomeWeight : decorationBiomeWeightBox.m_94155_(), "Decoration biome");
            case STRUCTURE_DECORATION_DIMENSION -> validateOption(naturalDimension, DIMENSION_PRESETS, "Dimension");
            case STRUCTURE_DECORATION_DIMENSION_ADD ->
                    validateWeightedExpression(decorationDimensionExpressionBox == null ? decorationDimensionExpression : decorationDimensionExpressionBox.m_94155_(),
                            decorationDimensionWeightBox == null ? decorationDimensionWeight : decorationDimensionWeightBox.m_94155_(), "Decoration dimension");
            case STRUCTURE_GEN_PRESET_VILLAGE, STRUCTURE_VILLAGE_BIOME -> validateOption(villageBiome, VILLAGE_BIOMES, "Village biome");
            case STRUCTURE_VILLAGE_FRONT -> validateOption(villageFront, VILLAGE_FRONTS, "Village front");
            case STRUCTURE_VILLAGE_SHIFT -> validateTriplet(villageShiftX, villageShiftY, villageShiftZ, "Village shift", true, false);
            case STRUCTURE_VILLAGE_WEIGHT -> validateNonNegativeDouble(villageWeightBox == null ? villageWeight : villageWeightBox.m_94155_(), "Village weight");
            case STRUCTURE_VILLAGE_CAP -> validateNonNegativeInt(villageCapBox == null ? villageCap : villageCapBox.m_94155_(), "Village cap");
            case STRUCTURE_TRANSFORM_PRESET_RUINS -> validateOption(ruinsStrength, RUINS_STRENGTHS, "Ruins strength");
            case STRUCTURE_TRANSFORM_CLEAR -> validateOption(transformClearTarget, List.of("blend", "natural_air", "preserve_air", "ruins", "all_supported"), "Transformer clear target");
            case STRUCTURE_COPY_TO_CONFIG -> validateExportId(copyStructureBox == null ? copyStructureId : copyStructureBox.m_94155_(), "Editable copy id");
            case AUTHOR_EXPORT_RCST -> validateExportId(exportStructureBox == null ? exportStructureId : exportStructureBox.m_94155_(), "Export id");
            case AUTHOR_EXPORT_SCHEM -> validateSchematicName(exportSchematicBox == null ? exportSchematicName : exportSchematicBox.m_94155_(), "Schematic name");
            // Expand and shrink take non-negative amounts, while Move allows negatives.
            case AUTHOR_SELECTION_EXPAND, AUTHOR_SELECTION_SHRINK -> validateTriplet(authorEditX, authorEditY, authorEditZ, "Selection amount", false, false);
            case AUTHOR_SELECTION_MOVE -> validateTriplet(authorEditX, authorEditY, authorEditZ, "Move amount", true, false);
            case AUTHOR_SELECTION_SET_POS1 -> validateTriplet(selectionPos1X, selectionPos1Y, selectionPos1Z, "Pos1", true, false);
            case AUTHOR_SELECTION_SET_POS2 -> validateTriplet(selectionPos2X, selectionPos2Y, selectionPos2Z, "Pos2", true, false);
            case AUTHOR_SELECTION_LOOK_POS1, AUTHOR_SELECTION_LOOK_POS2 -> validateNonNegativeDouble(selectionLookRangeBox == null ? selectionLookRange : selectionLookRangeBox.m_94155_(), "Look range");
            // The face is checked first, then the amount must be a positive integer.
            case AUTHOR_SELECTION_RESIZE -> validateOption(selectionResizeFace, SELECTION_RESIZE_FACES, "Resize face")
                    .or(() -> validatePositiveInt(selectionResizeAmountBox == null ? selectionResizeAmount : selectionResizeAmountBox.m_94155_(), "Resize amount"));
            case AUTHOR_SCRIPT_TARGET_SET -> validateTriplet(scriptTargetX, scriptTargetY, scriptTargetZ, "Script target", true, false);
            case AUTHOR_SCRIPT_TARGET_LOOK -> validateNonNegativeDouble(scriptLookRangeBox == null ? scriptLookRange : scriptLookRangeBox.m_94155_(), "Script look range");
            case AUTHOR_SCRIPT_COMMAND_SET -> validateNonBlank(scriptCommandBox == null ? scriptCommand : scriptCommandBox.m_94155_(), "Script command");
            // The weight is checked before the command, so a bad weight is reported even when the
            // command is also blank.
            case AUTHOR_SCRIPT_COMMAND_ADD -> validateNonNegativeDouble(scriptCommandWeightBox == null ? scriptCommandWeight : scriptCommandWeightBox.m_94155_(), "Command weight")
                    .or(() -> validateNonBlank(scriptCommandBox == null ? scriptCommand : scriptCommandBox.m_94155_(), "Script command"));
            case AUTHOR_SCRIPT_STRUCTURE_SET -> validateNonBlank(scriptChildIdBox == null ? scriptChildId : scriptChildIdBox.m_94155_(), "Child structure id");
            case AUTHOR_SCRIPT_STRUCTURE_SHIFT -> validateTriplet(scriptShiftX, scriptShiftY, scriptShiftZ, "Script structure shift", true, false);
            case AUTHOR_SCRIPT_STRUCTURE_FRONT -> validateOption(scriptFront, VILLAGE_FRONTS, "Script front");
            // Rotation must be 0..3, and the mirror text must be exactly true or false.
            case AUTHOR_SCRIPT_STRUCTURE_TRANSFORM -> validateRotation(scriptRotateBox == null ? scriptRotate : scriptRotateBox.m_94155_(), "Script rotation")
                    .or(() -> validateOption(scriptMirror, List.of("true", "false"), "Script mirror"));
            default -> Optional.empty();
        };
    }

    /**
     * Builds the text payload. Triples are joined by |, and a weight and expression sit on two
     * lines. Script payloads are prefixed by the target triple and a newline, flag toggles send
     * the negated current value, and actions with no data send an empty string.
     */
    private String extraForAction(BrowserActionMessage.Action action) {
        return switch (action) {
            case SCHEMATIC_CONVERT -> convertBox == null ? convertId : convertBox.m_94155_();
            case STRUCTURE_GEN_PRESET_SURFACE, STRUCTURE_GEN_PRESET_UNDERGROUND, STRUCTURE_GEN_PRESET_NETHER_SURFACE ->
                    generationCategory;
            // The sapling payload is type|pattern, for example oak|2x2.
            case STRUCTURE_GEN_PRESET_SAPLING -> saplingType + "|" + saplingPattern;
            case STRUCTURE_GEN_PRESET_DECORATION -> decorationType;
            case STRUCTURE_GEN_SHIFT -> shiftX + "|" + shiftY + "|" + shiftZ;
            case STRUCTURE_NATURAL_CATEGORY -> generationCategory;
            case STRUCTURE_NATURAL_WEIGHT -> naturalWeightBox == null ? naturalWeight : naturalWeightBox.m_94155_();
            case STRUCTURE_NATURAL_BASELINE -> naturalBaselineBox == null ? naturalBaseline : naturalBaselineBox.m_94155_();
            case STRUCTURE_NATURAL_DIMENSION -> naturalDimension;
            case STRUCTURE_SAPLING_WEIGHT -> saplingWeightBox == null ? saplingWeight : saplingWeightBox.m_94155_();
            case STRUCTURE_DECORATION_WEIGHT -> decorationWeightBox == null ? decorationWeight : decorationWeightBox.m_94155_();
            case STRUCTURE_DEPENDENCY_EXPRESSION -> dependencyExpressionBox == null ? dependencyExpression : dependencyExpressionBox.m_94155_();
            case STRUCTURE_NATURAL_BIOME_ALLOW, STRUCTURE_NATURAL_BIOME_DENY ->
                    naturalBiomeExpressionBox == null ? naturalBiomeExpression : naturalBiomeExpressionBox.m_94155_();
            case STRUCTURE_NATURAL_BIOME_WEIGHT ->
                    weightedExtra(naturalBiomeWeightBox == null ? naturalBiomeWeight : naturalBiomeWeightBox.m_94155_(),
                            naturalBiomeExpressionBox == null ? naturalBiomeExpression : naturalBiomeExpressionBox.m_94155_());
            case STRUCTURE_NATURAL_DIMENSION_ADD ->
                    weightedExtra(naturalDimensionWeightBox == null ? naturalDimensionWeight : naturalDimensionWeightBox.m_94155_(),
                            naturalDimensionExpressionBox == null ? naturalDimensionExpression : naturalDimensionExpressionBox.m_94155_());
            case STRUCTURE_DECORATION_BIOME_ALLOW, STRUCTURE_DECORATION_BIOME_DENY ->
                    decorationBiomeExpressionBox == null ? decorationBiomeExpression : decorationBiomeExpressionBox.m_94155_();
            case STRUCTURE_DECORATION_BIOME_WEIGHT ->
                    weightedExtra(decorationBiomeWeightBox == null ? decorationBiomeWeight : decorationBiomeWeightBox.m_94155_(),
                            decorationBiomeExpressionBox == null ? decorationBiomeExpression : decorationBiomeExpressionBox.m_94155_());
            case STRUCTURE_DECORATION_DIMENSION -> naturalDimension;
            case STRUCTURE_DECORATION_DIMENSION_ADD ->
                    weightedExtra(decorationDimensionWeightBox == null ? decorationDimensionWeight : decorationDimensionWeightBox.m_94155_(),
                            decorationDimensionExpressionBox == null ? decorationDimensionExpression : decorationDimensionExpressionBox.m_94155_());
            case STRUCTURE_VILLAGE_BIOME_EXPRESSION -> villageBiomeExpressionBox == null ? villageBiomeExpression : villageBiomeExpressionBox.m_94155_();
            case STRUCTURE_GEN_PRESET_VILLAGE, STRUCTURE_VILLAGE_BIOME -> villageBiome;
            case STRUCTURE_VILLAGE_FRONT -> villageFront;
            case STRUCTURE_VILLAGE_SHIFT -> villageShiftX + "|" + villageShiftY + "|" + villageShiftZ;
            case STRUCTURE_VILLAGE_WEIGHT -> villageWeightBox == null ? villageWeight : villageWeightBox.m_94155_();
            case STRUCTURE_VILLAGE_CAP -> villageCapBox == null ? villageCap : villageCapBox.m_94155_();
            case STRUCTURE_TRANSFORM_PRESET_RUINS -> ruinsStrength;
            case STRUCTURE_TRANSFORM_CLEAR -> transformClearTarget;
            // Sends the opposite of the current flag. With no generation info the flag reads
            // false, so true is sent.
            case STRUCTURE_FLAG_ROTATABLE -> Boolean.toString(!currentGeneration().map(BrowserResponseMessage.Generation::rotatable).orElse(false));
            case STRUCTURE_FLAG_MIRRORABLE -> Boolean.toString(!currentGeneration().map(BrowserResponseMessage.Generation::mirrorable).orElse(false));
            case STRUCTURE_FLAG_BLOCKING -> Boolean.toString(!currentGeneration().map(BrowserResponseMessage.Generation::blocking).orElse(false));
            case STRUCTURE_COPY_TO_CONFIG -> copyStructureBox == null ? copyStructureId : copyStructureBox.m_94155_();
            case STRUCTURE_METADATA_AUTHORS -> metadataAuthorsBox == null ? metadataAuthors : metadataAuthorsBox.m_94155_();
            case STRUCTURE_METADATA_COMMENT -> metadataCommentBox == null ? metadataComment : metadataCommentBox.m_94155_();
            case STRUCTURE_METADATA_WEBLINK -> metadataWeblinkBox == null ? metadataWeblink : metadataWeblinkBox.m_94155_();
            case AUTHOR_EXPORT_RCST -> exportStructureBox == null ? exportStructureId : exportStructureBox.m_94155_();
            case AUTHOR_EXPORT_SCHEM -> exportSchematicBox == null ? exportSchematicName : exportSchematicBox.m_94155_();
            case AUTHOR_SELECTION_EXPAND, AUTHOR_SELECTION_SHRINK, AUTHOR_SELECTION_MOVE ->
                    authorEditX + "|" + authorEditY + "|" + authorEditZ;
            case AUTHOR_SELECTION_SET_POS1 -> selectionPos1X + "|" + selectionPos1Y + "|" + selectionPos1Z;
            case AUTHOR_SELECTION_SET_POS2 -> selectionPos2X + "|" + selectionPos2Y + "|" + selectionPos2Z;
            case AUTHOR_SELECTION_LOOK_POS1, AUTHOR_SELECTION_LOOK_POS2 -> selectionLookRangeBox == null ? selectionLookRange : selectionLookRangeBox.m_94155_();
            case AUTHOR_SELECTION_RESIZE -> selectionResizeExtra();
            case AUTHOR_SCRIPT_TARGET_SET -> scriptTargetExtra();
            case AUTHOR_SCRIPT_TARGET_LOOK -> scriptLookRangeBox == null ? scriptLookRange : scriptLookRangeBox.m_94155_();
            case AUTHOR_SCRIPT_COMMAND_SET -> scriptPayload(scriptCommandBox == null ? scriptCommand : scriptCommandBox.m_94155_());
            // Target 0, 64, 0 with weight 1 and the command say hello gives 0|64|0, a newline, 1,
            // a newline, then say hello.
            case AUTHOR_SCRIPT_COMMAND_ADD -> scriptPayload((scriptCommandWeightBox == null ? scriptCommandWeight : scriptCommandWeightBox.m_94155_())
                    + "\n" + (scriptCommandBox == null ? scriptCommand : scriptCommandBox.m_94155_()));
            case AUTHOR_SCRIPT_STRUCTURE_SET -> scriptPayload(scriptChildIdBox == null ? scriptChildId : scriptChildIdBox.m_94155_());
            case AUTHOR_SCRIPT_STRUCTURE_SHIFT -> scriptPayload(scriptShiftX + "|" + scriptShiftY + "|" + scriptShiftZ);
            case AUTHOR_SCRIPT_STRUCTURE_FRONT -> scriptPayload(scriptFront);
            case AUTHOR_SCRIPT_STRUCTURE_TRANSFORM ->
                    scriptPayload((scriptRotateBox == null ? scriptRotate : scriptRotateBox.m_94155_()) + "|" + scriptMirror);
            // These actions carry no data, so scriptPayload puts a dot after the target line.
            case AUTHOR_SCRIPT_SHOW, AUTHOR_SCRIPT_COMMAND_CLEAR, AUTHOR_SCRIPT_CLEAR_MARKER -> scriptPayload("");
            // Negation of the server's flag, with spawn assumed true and redstone assumed false
            // when no authoring state exists.
            case AUTHOR_SCRIPT_TRIGGER_SPAWN ->
                    scriptPayload(Boolean.toString(!response.authoring().map(BrowserResponseMessage.Authoring::scriptSpawnTriggerable).orElse(true)));
            case AUTHOR_SCRIPT_TRIGGER_REDSTONE ->
                    scriptPayload(Boolean.toString(!response.authoring().map(BrowserResponseMessage.Authoring::scriptRedstoneTriggerable).orElse(false)));
            default -> "";
        };
    }

    /**
     * Tries the explicit selection, then the detail's id, then the first listed row, else empty.
     * So with no selection, an action targets the first row.
     */
    private String selectedId() {
        if (!selectedId.isBlank()) return selectedId;
        return response.detail().map(BrowserResponseMessage.Detail::id)
                .orElseGet(() -> response.rows().isEmpty() ? "" : response.rows().get(0).id());
    }

    /**
     * Returns BlockPos.f_121853_ when exactOrigin is off. Otherwise it parses the trimmed fields;
     * any RuntimeException, including a bad number, sets an error status and yields empty.
     */
    private Optional<BlockPos> parseOrigin() {
        if (!exactOrigin) {
            return Optional.of(BlockPos.f_121853_);
        }
        try {
            int x = Integer.parseInt(originX.trim());
            int y = Integer.parseInt(originY.trim());
            int z = Integer.parseInt(originZ.trim());
            return Optional.of(new BlockPos(x, y, z));
        } catch (RuntimeException e) {
            acceptStatus(new BrowserStatusMessage(false, "Exact origin must use integer x/y/z values."));
            return Optional.empty();
        }
    }

    /**
     * The trimmed box text replaces filter; with no box, the previous filter stays.
     */
    private void readFilter() {
        if (filterBox != null) {
            filter = filterBox.m_94155_().trim();
        }
    }

    /**
     * Origin box for axis 0 (X), 1 (Y), or any other value (Z). Its lambda writes edits back to
     * the same field it was filled from.
     */
    private EditBox coordinateBox(int x, int y, int axis) {
        EditBox box = new EditBox(this.f_96547_, x, y, 46, 18, Component.m_237113_("coordinate"));
        String value = switch (axis) {
            case 0 -> originX;
            case 1 -> originY;
            default -> originZ;
        };
        box.m_94144_(value);
        box.m_94151_(text -> {
            switch (axis) {
                case 0 -> originX = text;
                case 1 -> originY = text;
                default -> originZ = text;
            }
        });
        return box;
    }

    /**
     * 30 px box with text only; callers add the write-back lambda and the tooltip.
     */
    private EditBox smallTextBox(int x, int y, String value) {
        EditBox box = new EditBox(this.f_96547_, x, y, 30, 18, Component.m_237113_("generation shift"));
        box.m_94144_(value);
        return box;
    }

    private EditBox expressionBox(int x, int y, int width, String value, String tooltip) {
        EditBox box = new EditBox(this.f_96547_, x, y, width, 18, Component.m_237113_("generation expression"));
        box.m_94144_(value);
        box.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
        return box;
    }

    private EditBox metadataBox(int x, int y, int width, String value, String field) {
        EditBox box = new EditBox(this.f_96547_, x, y, width, 18, Component.m_237113_(field));
        box.m_94144_(value);
        box.m_257544_(Tooltip.m_257550_(Component.m_237113_("Value for structure metadata field: " + field + ".")));
        return box;
    }

    /**
     * 32 px box for authoring amounts, ranges and rotation.
     */
    private EditBox authorNumberBox(int x, int y, String value, String tooltip) {
        EditBox box = new EditBox(this.f_96547_, x, y, 32, 18, Component.m_237113_("selection edit amount"));
        box.m_94144_(value);
        box.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
        return box;
    }

    private EditBox selectionCoordinateBox(int x, int y, int width, String value, String tooltip) {
        EditBox box = new EditBox(this.f_96547_, x, y, width, 18, Component.m_237113_("selection coordinate"));
        box.m_94144_(value);
        box.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
        return box;
    }

    /**
     * Copies the text of every built box into its String field; a null box leaves its field as is.
     * sendAction calls it before validation, and selectionResizeExtra and scriptTargetExtra call
     * it again.
     */
    private void rememberOriginFields() {
        if (xBox != null) originX = xBox.m_94155_();
        if (yBox != null) originY = yBox.m_94155_();
        if (zBox != null) originZ = zBox.m_94155_();
        if (convertBox != null) convertId = convertBox.m_94155_();
        if (shiftXBox != null) shiftX = shiftXBox.m_94155_();
        if (shiftYBox != null) shiftY = shiftYBox.m_94155_();
        if (shiftZBox != null) shiftZ = shiftZBox.m_94155_();
        if (naturalWeightBox != null) naturalWeight = naturalWeightBox.m_94155_();
        if (naturalBaselineBox != null) naturalBaseline = naturalBaselineBox.m_94155_();
        if (saplingWeightBox != null) saplingWeight = saplingWeightBox.m_94155_();
        if (decorationWeightBox != null) decorationWeight = decorationWeightBox.m_94155_();
        if (villageWeightBox != null) villageWeight = villageWeightBox.m_94155_();
        if (villageCapBox != null) villageCap = villageCapBox.m_94155_();
        if (villageShiftXBox != null) villageShiftX = villageShiftXBox.m_94155_();
        if (villageShiftYBox != null) villageShiftY = villageShiftYBox.m_94155_();
        if (villageShiftZBox != null) villageShiftZ = villageShiftZBox.m_94155_();
        if (dependencyExpressionBox != null) dependencyExpression = dependencyExpressionBox.m_94155_();
        if (naturalBiomeExpressionBox != null) naturalBiomeExpression = naturalBiomeExpressionBox.m_94155_();
        if (naturalBiomeWeightBox != null) naturalBiomeWeight = naturalBiomeWeightBox.m_94155_();
        if (naturalDimensionExpressionBox != null) naturalDimensionExpression = naturalDimensionExpressionBox.m_94155_();
        if (naturalDimensionWeightBox != null) naturalDimensionWeight = naturalDimensionWeightBox.m_94155_();
        if (decorationBiomeExpressionBox != null) decorationBiomeExpression = decorationBiomeExpressionBox.m_94155_();
        if (decorationBiomeWeightBox != null) decorationBiomeWeight = decorationBiomeWeightBox.m_94155_();
        if (decorationDimensionExpressionBox != null) decorationDimensionExpression = decorationDimensionExpressionBox.m_94155_();
        if (decorationDimensionWeightBox != null) decorationDimensionWeight = decorationDimensionWeightBox.m_94155_();
        if (villageBiomeExpressionBox != null) villageBiomeExpression = villageBiomeExpressionBox.m_94155_();
        if (authorXBox != null) authorEditX = authorXBox.m_94155_();
        if (authorYBox != null) authorEditY = authorYBox.m_94155_();
        if (authorZBox != null) authorEditZ = authorZBox.m_94155_();
        if (selectionPos1XBox != null) selectionPos1X = selectionPos1XBox.m_94155_();
        if (selectionPos1YBox != null) selectionPos1Y = selectionPos1YBox.m_94155_();
        if (selectionPos1ZBox != null) selectionPos1Z = selectionPos1ZBox.m_94155_();
        if (selectionPos2XBox != null) selectionPos2X = selectionPos2XBox.m_94155_();
        if (selectionPos2YBox != null) selectionPos2Y = selectionPos2YBox.m_94155_();
        if (selectionPos2ZBox != null) selectionPos2Z = selectionPos2ZBox.m_94155_();
        if (selectionLookRangeBox != null) selectionLookRange = selectionLookRangeBox.m_94155_();
        if (selectionResizeAmountBox != null) selectionResizeAmount = selectionResizeAmountBox.m_94155_();
        if (exportStructureBox != null) exportStructureId = exportStructureBox.m_94155_();
        if (exportSchematicBox != null) exportSchematicName = exportSchematicBox.m_94155_();
        if (copyStructureBox != null) copyStructureId = copyStructureBox.m_94155_();
        if (metadataAuthorsBox != null) metadataAuthors = metadataAuthorsBox.m_94155_();
        if (metadataCommentBox != null) metadataComment = metadataCommentBox.m_94155_();
        if (metadataWeblinkBox != null) metadataWeblink = metadataWeblinkBox.m_94155_();
        if (scriptTargetXBox != null) scriptTargetX = scriptTargetXBox.m_94155_();
        if (scriptTargetYBox != null) scriptTargetY = scriptTargetYBox.m_94155_();
        if (scriptTargetZBox != null) scriptTargetZ = scriptTargetZBox.m_94155_();
        if (scriptLookRangeBox != null) scriptLookRange = scriptLookRangeBox.m_94155_();
        if (scriptCommandBox != null) scriptCommand = scriptCommandBox.m_94155_();
        if (scriptCommandWeightBox != null) scriptCommandWeight = scriptCommandWeightBox.m_94155_();
        if (scriptChildIdBox != null) scriptChildId = scriptChildIdBox.m_94155_();
        if (scriptShiftXBox != null) scriptShiftX = scriptShiftXBox.m_94155_();
        if (scriptShiftYBox != null) scriptShiftY = scriptShiftYBox.m_94155_();
        if (scriptShiftZBox != null) scriptShiftZ = scriptShiftZBox.m_94155_();
        if (scriptRotateBox != null) scriptRotate = scriptRotateBox.m_94155_();
    }

    /**
     * The amount is the absolute value, at least 1, falling back to 1 on bad text: -3 gives 3 and
     * 0 gives 1. The sign comes from the button, so Shrink with 2 on face up gives up|-2.
     */
    private String selectionResizeExtra() {
        rememberOriginFields();
        int amount = 1;
        try {
            amount = Math.max(1, Math.abs(Integer.parseInt(selectionResizeAmount.trim())));
        } catch (RuntimeException ignored) {
        }
        return selectionResizeFace + "|" + (amount * selectionResizeSign);
    }

    private String scriptTargetExtra() {
        rememberOriginFields();
        return scriptTargetX + "|" + scriptTargetY + "|" + scriptTargetZ;
    }

    /**
     * A blank payload becomes a dot, so the line after the target is never empty.
     */
    private String scriptPayload(String payload) {
        String cleanPayload = blank(payload, "");
        return scriptTargetExtra() + "\n" + (cleanPayload.isBlank() ? "." : cleanPayload);
    }

    /**
     * A blank weight defaults to 1, so a blank weight with $FOREST gives 1, a newline, then
     * $FOREST.
     */
    private static String weightedExtra(String weight, String expression) {
        return blank(weight, "1") + "\n" + blank(expression, "");
    }

    /**
     * Builds a default converted id from the selected entry: the last path segment, with any
     * character other than a letter, digit, dot, underscore or dash turned into _. For example,
     * dir/My Schem.schem gives My_Schem.schem. With no selection, it gives ImportedSchematic.
     */
    private String defaultConvertId() {
        String id = selectedId();
        if (id.isBlank()) {
            return "ImportedSchematic";
        }
        int slash = id.lastIndexOf('/');
        String base = slash >= 0 ? id.substring(slash + 1) : id;
        return base.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Same cleanup with _copy appended: rc/Tower Top gives Tower_Top_copy. An id ending in /
     * leaves nothing, which gives EditableCopy.
     */
    private String defaultCopyId(String id) {
        if (id == null || id.isBlank()) return "EditableCopy";
        int slash = id.lastIndexOf('/');
        String base = slash >= 0 ? id.substring(slash + 1) : id;
        String cleaned = base.replaceAll("[^A-Za-z0-9._-]", "_");
        return cleaned.isBlank() ? "EditableCopy" : cleaned + "_copy";
    }

    /**
     * Rebuilds only while this screen is Minecraft.m_91087_().f_91080_. Replies or toggles that
     * arrive when it is not still update fields but build nothing.
     */
    private void rebuildScreen() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ == this) {
            m_169413_();
            m_7856_();
        }
    }

    private Optional<BrowserResponseMessage.Generation> currentGeneration() {
        return response.detail().flatMap(BrowserResponseMessage.Detail::generation);
    }

    /**
     * Steps to the next value and wraps around. A current value not in the list has index -1, and
     * floorMod(0, size) picks the first entry.
     */
    private void cycleOption(List<String> values, String current, Consumer<String> setter) {
        int index = values.indexOf(current);
        setter.accept(values.get(Math.floorMod(index + 1, values.size())));
        rebuildScreen();
    }

    /**
     * Switching to the page already shown does nothing; otherwise it rebuilds.
     */
    private void switchGenerationEditorPage(GenerationEditorPage page) {
        if (generationEditorPage == page) return;
        generationEditorPage = page;
        rebuildScreen();
    }

    private void switchExpressionMode(String mode) {
        if (expressionMode.equals(mode)) return;
        expressionMode = mode;
        rebuildScreen();
    }

    /**
     * Short tab labels; an unknown mode is shown as is.
     */
    private static String shortExpressionMode(String mode) {
        return switch (mode) {
            case "dependency" -> "Dep";
            case "natural" -> "Nat";
            case "decoration" -> "Dec";
            case "village" -> "Vil";
            default -> mode;
        };
    }

    private void switchAuthoringPage(AuthoringPage page) {
        if (authoringPage == page) return;
        authoringPage = page;
        rebuildScreen();
    }

    /**
     * Rows that fit above the controls, at least 4. For height 300: (300-178)/14 = 8 rows.
     */
    private int rowSlots() {
        return Math.max(4, (f_96544_ - 178) / 14);
    }

    /**
     * Detail text stops at the same height as the pager's lowest position, f_96544_ - 112.
     */
    private int detailTextBottom() {
        return f_96544_ - 112;
    }

    /**
     * f_96544_ - 126, kept within 118..140: 250 gives 124 and 300 gives 140.
     */
    private int generationControlsTop() {
        return Math.max(118, Math.min(140, f_96544_ - 126));
    }

    /**
     * f_96544_ - 117, kept within 116..144: 250 gives 133 and 300 gives 144.
     */
    private int authorControlsTop() {
        return Math.max(116, Math.min(144, f_96544_ - 117));
    }

    /**
     * Placeholder reply with no rows and no detail for a tab, used before the first answer and
     * after switching tabs.
     */
    private static BrowserResponseMessage emptyResponse(BrowserRequestMessage.Tab tab) {
        return new BrowserResponseMessage(tab, "", 1, 1, 0, List.of(), Optional.empty(), true, "");
    }

    /**
     * Uses LegacyStructureExporter.normalizeExportId only as a check. Its result is dropped, and
     * an IllegalArgumentException becomes the label plus the exception message.
     */
    private static Optional<String> validateExportId(String value, String label) {
        try {
            LegacyStructureExporter.normalizeExportId(value);
            return Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.of(label + ": " + e.getMessage());
        }
    }

    /**
     * Same check through LegacySchematicLibrary.normalizeName for schematic names.
     */
    private static Optional<String> validateSchematicName(String value, String label) {
        try {
            LegacySchematicLibrary.normalizeName(value);
            return Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.of(label + ": " + e.getMessage());
        }
    }

    /**
     * Exact, case-sensitive match, so North fails for VILLAGE_FRONTS; the error lists every
     * option.
     */
    private static Optional<String> validateOption(String value, List<String> options, String label) {
        if (options.contains(value)) {
            return Optional.empty();
        }
        return Optional.of(label + " must be one of " + String.join(", ", options));
    }

    /**
     * Null or whitespace-only text fails.
     */
    private static Optional<String> validateNonBlank(String value, String label) {
        return value == null || value.trim().isEmpty() ? Optional.of(label + " must not be blank") : Optional.empty();
    }

    private static Optional<String> validateWeightedExpression(String expression, String weight, String label) {
        Optional<String> expressionError = validateNonBlank(expression, label + " expression");
        if (expressionError.isPresent()) {
            return expressionError;
        }
        return validateNonNegativeDouble(weight, label + " weight");
    }

    /**
     * Checks X, then Y, then Z and returns the first error, labelled with its axis.
     */
    private static Optional<String> validateTriplet(String x, String y, String z, String label, boolean allowNegative, boolean requirePositive) {
        Optional<String> xError = validateInt(x, label + " X", allowNegative, requirePositive);
        if (xError.isPresent()) {
            return xError;
        }
        Optional<String> yError = validateInt(y, label + " Y", allowNegative, requirePositive);
        if (yError.isPresent()) {
            return yError;
        }
        return validateInt(z, label + " Z", allowNegative, requirePositive);
    }

    private static Optional<String> validateInt(String value, String label) {
        return validateInt(value, label, true, false);
    }

    private static Optional<String> validateNonNegativeInt(String value, String label) {
        return validateInt(value, label, false, false);
    }

    private static Optional<String> validatePositiveInt(String value, String label) {
        return validateInt(value, label, false, true);
    }

    /**
     * The trimmed text must parse as an int. The positive check comes before the negative one, so
     * -1 with requirePositive reports greater than zero. Values outside int range fail parsing and
     * report must be an integer.
     */
    private static Optional<String> validateInt(String value, String label, boolean allowNegative, boolean requirePositive) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return Optional.of(label + " must be an integer");
        }
        try {
            int parsed = Integer.parseInt(text);
            if (requirePositive && parsed <= 0) {
                return Optional.of(label + " must be greater than zero");
            }
            if (!allowNegative && parsed < 0) {
                return Optional.of(label + " must be non-negative");
            }
            return Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.of(label + " must be an integer");
        }
    }

    /**
     * NaN and Infinity parse but are rejected as not finite; -0.0 is not below 0.0, so it passes.
     */
    private static Optional<String> validateNonNegativeDouble(String value, String label) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return Optional.of(label + " must be a number");
        }
        try {
            double parsed = Double.parseDouble(text);
            if (!Double.isFinite(parsed)) {
                return Optional.of(label + " must be finite");
            }
            if (parsed < 0.0) {
                return Optional.of(label + " must be non-negative");
            }
            return Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.of(label + " must be a number");
        }
    }

    /**
     * The second parse cannot fail because the integer check passed; the accepted range is 0..3.
     */
    private static Optional<String> validateRotation(String value, String label) {
        Optional<String> integerError = validateInt(value, label, false, false);
        if (integerError.isPresent()) {
            return integerError;
        }
        int parsed = Integer.parseInt(value.trim());
        return parsed >= 0 && parsed <= 3 ? Optional.empty() : Optional.of(label + " must be 0, 1, 2, or 3");
    }

    /**
     * Cuts by characters, not pixels: it keeps max - 1 characters and adds ..., so trim("abcdef",
     * 4) gives abc... and the result can be two characters longer than max.
     */
    private static String trim(String value, int max) {
        if (value == null) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, Math.max(0, max - 1)) + "...";
    }

    /**
     * Uses fallback for null or whitespace-only values.
     */
    private static String blank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * The order of the tabs on screen is set in addGenerationControls, not by this declaration.
     */
    private enum GenerationEditorPage {
        NATURAL,
        TRIGGER,
        EXPRESSION,
        TRANSFORM,
        VILLAGE,
        METADATA
    }

    private enum AuthoringPage {
        SELECT,
        CLIPBOARD,
        MARKERS,
        SCRIPTS
    }

    /**
     * Notice drawn above the controls: error color for a failed validation, info color for
     * unapplied typed values.
     */
    private record PageMessage(String text, int color) {
        static PageMessage error(String text) {
            return new PageMessage(text, 0xFF9090);
        }

        static PageMessage info(String text) {
            return new PageMessage(text, 0xB8D8FF);
        }
    }

    /**
     * baseActive is the flag given at build time, such as editable, so per-frame validation can
     * disable a button but never enable one the layout disabled.
     */
    private record ActionButton(Button button, boolean baseActive, BrowserActionMessage.Action action) {
    }
}
