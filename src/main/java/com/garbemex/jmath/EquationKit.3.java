package com.garbemex.jmath;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Equation editor kit. All spacing constants, font tables and insert actions are static members.
 * They are built once, when the class is first initialised, not per kit instance.
 */
public class EquationKit extends RTFEditorKit {
    /**
     * Across this list the second constructor argument is 7 for the whole-number values (5 to 30)
     * and 6 for the fractional ones (0 to 1.5). The fields are public, static and not final, so
     * any code can replace them after class initialisation.
     */
    public static Dimension SP_OPWITHSUBSUPGAP = new Dimension(16f, 7);
    public static Dimension SP_OPWITHSUBSUPSUPERSHIFT = new Dimension(0.5f, 6);
    public static Dimension SP_OPWITHSUBSUPSUBSHIFT = new Dimension(0.45f, 6);

    public static Dimension SP_SUBSUPSUPERSHIFT = new Dimension(0.55f, 6);
    public static Dimension SP_SUBSUPSUBSHIFT = new Dimension(0.4f, 6);

    public static Dimension SP_OPWITHOVERUNDERGAP = new Dimension(20f, 7);
    public static Dimension SP_OVERUNDERGAP = new Dimension(18f, 7);

    public static Dimension SP_FRACTIONGAP = new Dimension(0.2f, 6);
    public static Dimension SP_SLASHGAP = new Dimension(0.1f, 6);
    public static Dimension SP_FRACTIONOVERHANG = new Dimension(0.08f, 6);
    public static Dimension SP_FRACTIONTHICKNESS = new Dimension(8f, 7);
    public static Dimension SP_SUBFRACTIONTHICKNESS = new Dimension(5f, 7);

    public static Dimension SP_ROOTTOP = new Dimension(0.25f, 6);
    public static Dimension SP_ROOTLEFT = new Dimension(0.05f, 6);
    public static Dimension SP_ROOTBOTTOM = new Dimension(0.01f, 6);
    public static Dimension SP_ROOTRIGHT = new Dimension(0.05f, 6);
    public static Dimension SP_ROOTTHICKNESS = new Dimension(15f, 7);
    public static Dimension SP_SUBROOTTHICKNESS = new Dimension(10f, 7);

    /**
     * Overhang starts at zero, unlike the fraction overhang.
     */
    public static Dimension SP_FENCEOVERHANG = new Dimension(0f, 6);
    public static Dimension SP_FUNCTIONSPACE = new Dimension(25f, 7);
    public static Dimension SP_FENCEGAP = new Dimension(0.1f, 6);
    public static Dimension SP_FENCETHICKNESS = new Dimension(18f, 7);
    public static Dimension SP_SUBFENCETHICKNESS = new Dimension(10f, 7);
    public static Dimension SP_BASICLINETHICKNESS = new Dimension(10f, 7);

    public static Dimension SP_EMBELLISHGAP = new Dimension(30f, 7);

    public static Dimension SP_MATRIXROWMARGIN = new Dimension(0.2f, 6);
    public static Dimension SP_MATRIXCOLUMNMARGIN = new Dimension(1.5f, 6);

    /**
     * These stay null until the static block below allocates them.
     */
    public static Font[] F_DEFAULT;
    public static Font[] F_TEXT;
    public static Font[] F_LARGEOP;
    public static Font[] F_OP;
    public static Font[] F_FUNCTION;
    public static Font[] F_IDENTIFIER;
    public static Font[] F_NUMBER;
    public static Font[] F_STRING;
    public static Font[] F_LETTER;

    // fence_xxx: fence_left_xxx, fence_right_xxx, fence_middle_xxx
    public static FenceAction[] actFence;

    public static FractionAction actFractionFraction;
    public static FractionAction actFractionDivision;
    public static FractionAction actFractionDivisionNoBar;
    public static FractionAction actFractionSlashFraction;
    public static FractionAction actFractionSmallDivision;
    public static FractionAction actFractionSmallFraction;

    public static RootAction actRootRoot;
    public static RootAction actRootRootN;
    public static RootAction actRootLongDivision;

    public static SubSupAction actSubSupSub;
    public static SubSupAction actSubSupSuper;
    public static SubSupAction actSubSupSubSuper;
    public static SubSupAction actSubSupSubOnly;
    public static SubSupAction actSubSupSuperOnly;
    public static SubSupAction actSubSupSubSuperOnly;
    public static SubSupAction actSubSupLeftSubOnly;
    public static SubSupAction actSubSupLeftSuperOnly;
    public static SubSupAction actSubSupLeftSubSuperOnly;
    public static SubSupAction actSubSupSubLarge;
    public static SubSupAction actSubSupSuperLarge;
    public static SubSupAction actSubSupSubSuperLarge;

    public static OverUnderAction actOverUnderOver;
    public static OverUnderAction actOverUnderUnder;
    public static OverUnderAction actOverUnderOverUnder;
    public static OverUnderAction actOverUnderOverLarge;
    public static OverUnderAction actOverUnderUnderLarge;
    public static OverUnderAction actOverUnderOverUnderLarge;

    public static EmbellishedAction actEmbellishedTopBar;
    public static EmbellishedAction actEmbellishedTopDoubleBar;
    public static EmbellishedAction actEmbellishedBottomBar;
    public static EmbellishedAction actEmbellishedBottomDoubleBar;
    public static EmbellishedAction actEmbellishedTopCurly;
    public static EmbellishedAction actEmbellishedMiddleCurlyUp;
    public static EmbellishedAction actEmbellishedMiddleCurlyDn;
    public static EmbellishedAction actEmbellishedBottomCurly;
    public static EmbellishedAction actEmbellishedTopBracket;

    static {
        // Initialize size settings and fonts

        new SizeSetting(null, "General sub ratio", "sp_generalsubratio");
        // This call and the six next to it pass null in place of a Dimension. Only the later calls
        // hand over an SP_ field.
        new SizeSetting(null, "Base font size", "sz_full");
        new SizeSetting(null, "Large op size", "sz_largeop");
        new SizeSetting(null, "Large font size", "sz_large");
        new SizeSetting(null, "Subscript font size", "sz_script1");
        new SizeSetting(null, "Sub-subscript font size", "sz_script2");
        new SizeSetting(null, "Space width", "sp_basicspace");

        // Java runs the SP_ field initializers before this block because they come earlier in the
        // text, so every Dimension passed from here on is already built. A static block placed
        // above those declarations could not read them at all. The third argument is a group key,
        // and several calls share one; "opwithsubsup" covers three.
        new SizeSetting(SP_OPWITHSUBSUPGAP, "Large op with sub/super gap",
                        "opwithsubsup");
        new SizeSetting(SP_OPWITHSUBSUPSUPERSHIFT,
                        "Large op with sub/super super-script shift",
                        "opwithsubsup");
        new SizeSetting(SP_OPWITHSUBSUPSUBSHIFT,
                        "Large op with sub/super sub-script shift",
                        "opwithsubsup");
        new SizeSetting(SP_SUBSUPSUPERSHIFT, "Super-script shift", "subsup");
        new SizeSetting(SP_SUBSUPSUBSHIFT, "Sub-script shift", "subsup");

        new SizeSetting(SP_OPWITHOVERUNDERGAP,
                        "Large op with over/under, over-under script gap",
                        "opwithoverunder");
        new SizeSetting(SP_OVERUNDERGAP, "Over-under script gap", "overunder");

        new SizeSetting(SP_FRACTIONGAP, "Fraction gap", "fraction");
        // Function spacing sits among the fraction settings but uses its own "function" key.
        new SizeSetting(SP_FUNCTIONSPACE, "Function spacing", "function");
        new SizeSetting(SP_SLASHGAP, "Slash gap", "fraction");
        new SizeSetting(SP_FRACTIONOVERHANG, "Fraction overhang", "fraction");
        new SizeSetting(SP_FRACTIONTHICKNESS, "Fraction thickness", "fraction");
        new SizeSetting(SP_SUBFRACTIONTHICKNESS, "Sub-Fraction thickness", "fraction");

        new SizeSetting(SP_ROOTTOP, "Root top gap", "root");
        new SizeSetting(SP_ROOTLEFT, "Root left gap", "root");
        new SizeSetting(SP_ROOTBOTTOM, "Root bottom gap", "root");
        new SizeSetting(SP_ROOTRIGHT, "Root right gap", "root");
        new SizeSetting(SP_ROOTTHICKNESS, "Root thickness", "root");
        new SizeSetting(SP_SUBROOTTHICKNESS, "Sub-Root thickness", "root");

        new SizeSetting(SP_FENCEOVERHANG, "Fence overhang", "fence");
        new SizeSetting(SP_FENCEGAP, "Fence gap", "fence");
        new SizeSetting(SP_FENCETHICKNESS, "Fence thickness", "fence");
        new SizeSetting(SP_SUBFENCETHICKNESS, "Sub-Fence thickness", "fence");
        // This is the only setting keyed "all".
        new SizeSetting(SP_BASICLINETHICKNESS, "Basic line thickness", "all");
        new SizeSetting(SP_EMBELLISHGAP, "Embellishment gap", "embellish");

        new SizeSetting(SP_MATRIXROWMARGIN, "Matrix row margin", "matrix");
        new SizeSetting(SP_MATRIXCOLUMNMARGIN, "Matrix column margin", "matrix");

        {
            // Nine font tables with four slots each, allocated before the setDepoFont calls at the
            // end of the block. Any index into them has to be 0 to 3.
            F_DEFAULT = new Font[4];
            F_TEXT = new Font[4];
            F_LARGEOP = new Font[4];
            F_OP = new Font[4];
            F_FUNCTION = new Font[4];
            F_IDENTIFIER = new Font[4];
            F_NUMBER = new Font[4];
            F_STRING = new Font[4];
            F_LETTER = new Font[4];

            // 32 + 1 slots, for indices 0 through 32. Entries 0-15 set both the first and second
            // style codes. Entries 16-22 set only the first, 23-29 only the second, 30-31 only the
            // third, and 32 sets all three. Each shape name keeps one code across all three
            // positions, e.g. parenthesis 1 and bracket 4. defaultActions at the end of the block
            // reads entries 0 and 1, so those must already be built.
            actFence = new FenceAction[32 + 1];
            actFence[ 0] = new FenceAction("fence_parenthesis",
                            new FenceStyle(1, 1, 0));
            actFence[ 1] = new FenceAction("fence_curlybrace",
                            new FenceStyle(2, 2, 0));
            actFence[ 2] = new FenceAction("fence_anglebrace",
                            new FenceStyle(3, 3, 0));
            actFence[ 3] = new FenceAction("fence_bracket",
                            new FenceStyle(4, 4, 0));
            actFence[ 4] = new FenceAction("fence_single_bar",
                            new FenceStyle(5, 5, 0));
            actFence[ 5] = new FenceAction("fence_double_bar",
                            new FenceStyle(6, 6, 0));
            actFence[ 6] = new FenceAction("fence_bracket_top",
                            new FenceStyle(7, 7, 0));
            actFence[ 7] = new FenceAction("fence_bracket_bottom",
                            new FenceStyle(8, 8, 0));
            actFence[ 8] = new FenceAction("fence_double_bracket",
                            new FenceStyle(9, 9, 0));
            actFence[ 9] = new FenceAction("fence_bracket_parenthesis",
                            new FenceStyle(4, 1, 0));
            actFence[10] = new FenceAction("fence_parenthesis_bracket",
                            new FenceStyle(1, 4, 0));
            actFence[11] = new FenceAction("fence_bar_angle_brace",
                            new FenceStyle(5, 3, 0));
            actFence[12] = new FenceAction("fence_angle_brace_bar",
                            new FenceStyle(3, 5, 0));
            // These three add two more arguments to the same bracket codes. The extra pair
            // distinguishes left (1,1), right (2,2) and reverse (2,1).
            actFence[13] = new FenceAction("fence_left_bracket_bracket",
                            new FenceStyle(4, 4, 0, 1, 1));
            actFence[14] = new FenceAction("fence_right_bracket_bracket",
                            new FenceStyle(4, 4, 0, 2, 2));
            actFence[15] = new FenceAction("fence_bracket_bracket_reverse",
                            new FenceStyle(4, 4, 0, 2, 1));

            actFence[16] = new FenceAction("fence_left_parenthesis",
                           new FenceStyle(1, 0, 0));
            actFence[17] = new FenceAction("fence_left_curly_brace",
                           new FenceStyle(2, 0, 0));
            actFence[18] = new FenceAction("fence_left_angle_brace",
                           new FenceStyle(3, 0, 0));
            actFence[19] = new FenceAction("fence_left_bracket",
                           new FenceStyle(4, 0, 0));
            actFence[20] = new FenceAction("fence_left_single_bar",
                           new FenceStyle(5, 0, 0));
            actFence[21] = new FenceAction("fence_left_double_bar",
                           new FenceStyle(6, 0, 0));
            actFence[22] = new FenceAction("fence_left_double_bracket",
                           new FenceStyle(9, 0, 0));
            actFence[23] = new FenceAction("fence_right_parenthesis",
                           new FenceStyle(0, 1, 0));
            actFence[24] = new FenceAction("fence_right_curly_brace",
                           new FenceStyle(0, 2, 0));
            actFence[25] = new FenceAction("fence_right_angle_brace",
                           new FenceStyle(0, 3, 0));
            actFence[26] = new FenceAction("fence_right_bracket",
                           new FenceStyle(0, 4, 0));
            actFence[27] = new FenceAction("fence_right_single_bar",
                           new FenceStyle(0, 5, 0));
            actFence[28] = new FenceAction("fence_right_double_bar",
                           new FenceStyle(0, 6, 0));
            actFence[29] = new FenceAction("fence_right_double_bracket",
                           new FenceStyle(0, 9, 0));
            actFence[30] = new FenceAction("fence_middle_bar",
                           new FenceStyle(0, 0, 5));
            actFence[31] = new FenceAction("fence_middle_double_bar",
                           new FenceStyle(0, 0, 6));
            actFence[32] = new FenceAction("fence_angle_bar_angle",
                           new FenceStyle(3, 3, 5));

            // Fraction codes are 30-35, but the order here does not follow the codes: fraction is
            // 32 and division is 30.
            actFractionFraction = new FractionAction("fraction", 32);
            actFractionDivision = new FractionAction("division", 30);
            actFractionDivisionNoBar = new FractionAction("division_no_bar", 35);
            actFractionSlashFraction = new FractionAction("slash_fraction", 34);
            actFractionSmallDivision = new FractionAction("small_division", 31);
            actFractionSmallFraction = new FractionAction("small_fraction", 33);

            // Root codes are 40-42.
            actRootRoot = new RootAction("root", 40);
            actRootRootN = new RootAction("root_with_indice", 41);
            actRootLongDivision = new RootAction("long_division", 42);

            // Sub/super codes are 20-25. The left variants reuse 23-25 with a last argument of 0
            // instead of 1. The large variants reuse 20-22 with true as the third argument.
            actSubSupSub = new SubSupAction("ss_subscript", 20, false, 1);
            actSubSupSuper = new SubSupAction("ss_superscript", 21, false, 1);
            actSubSupSubSuper = new SubSupAction("ss_sub_superscript", 22, false, 1);
            actSubSupSubOnly = new SubSupAction("ss_subscript_only", 23, false, 1);
            actSubSupSuperOnly = new SubSupAction("ss_superscript_only", 24, false, 1);
            actSubSupSubSuperOnly = new SubSupAction("ss_sub_superscript_only", 25, false, 1);
            actSubSupLeftSubOnly = new SubSupAction("ss_left_subscript_only", 23, false, 0);
            actSubSupLeftSuperOnly = new SubSupAction("ss_left_superscript_only", 24, false, 0);
            actSubSupLeftSubSuperOnly = new SubSupAction("ss_left_sub_superscript_only", 25, false, 0);
            actSubSupSubLarge = new SubSupAction("ss_subscript_large", 20, true, 1);
            actSubSupSuperLarge = new SubSupAction("ss_superscript_large", 21, true, 1);
            actSubSupSubSuperLarge = new SubSupAction("ss_sub_superscript_large", 22, true, 1);

            // Over/under codes: 26 under, 27 over, 28 both. The large variants reuse the same
            // codes with true.
            actOverUnderOver = new OverUnderAction("ou_over_script", 27, false);
            actOverUnderUnder = new OverUnderAction("ou_under_script", 26, false);
            actOverUnderOverUnder = new OverUnderAction("ou_over_under_script", 28, false);
            actOverUnderOverLarge = new OverUnderAction("ou_over_script_large", 27, true);
            actOverUnderUnderLarge = new OverUnderAction("ou_under_script_large", 26, true);
            actOverUnderOverUnderLarge = new OverUnderAction("ou_over_under_script_large", 28, true);

            // In EmStyle the non-zero style code sits in the first position for top names, the
            // second for middle and the third for bottom. The fourth argument is 2 here and for
            // the short arrows, but 1 for the long arrows. The fifth is 0 except on middle
            // entries.
            actEmbellishedTopBar = new EmbellishedAction("em_top_bar",
                            new EmStyle(1, 0, 0, 2, 0));
            actEmbellishedTopDoubleBar = new EmbellishedAction("em_top_double_bar",
                            new EmStyle(2, 0, 0, 2, 0));
            actEmbellishedBottomBar = new EmbellishedAction("em_bottom_bar",
                            new EmStyle(0, 0, 1, 2, 0));
            actEmbellishedBottomDoubleBar = new EmbellishedAction("em_bottom_double_bar",
                            new EmStyle(0, 0, 2, 2, 0));
            actEmbellishedTopCurly = new EmbellishedAction("em_top_curly",
                            new EmStyle(3, 0, 0, 2, 0));
            // Middle up/down pairs swap the last two arguments: up takes (1,2) and down takes
            // (2,1). The prnt and bracket pairs below follow the same rule.
            actEmbellishedMiddleCurlyUp = new EmbellishedAction("em_middle_curly_up",
                            new EmStyle(0, 3, 0, 1, 2));
            actEmbellishedMiddleCurlyDn = new EmbellishedAction("em_middle_curly_dn",
                            new EmStyle(0, 4, 0, 2, 1));
            actEmbellishedBottomCurly = new EmbellishedAction("em_bottom_curly",
                            new EmStyle(0, 0, 4, 2, 0));
            actEmbellishedTopPrnt = new EmbellishedAction("em_top_prnt",
                            new EmStyle(5, 0, 0, 2, 0));
            actEmbellishedMiddlePrntUp = new EmbellishedAction("em_middle_prnt_up",
                            new EmStyle(0, 5, 0, 1, 2));
            actEmbellishedMiddlePrntDn = new EmbellishedAction("em_middle_prnt_dn",
                            new EmStyle(0, 6, 0, 2, 1));
            actEmbellishedBottomPrnt = new EmbellishedAction("em_bottom_prnt",
                            new EmStyle(0, 0, 6, 2, 0));
            actEmbellishedTopBracket = new EmbellishedAction("em_top_bracket",
                            new EmStyle(7, 0, 0, 2, 0));
            actEmbellishedMiddleBracketUp = new EmbellishedAction("em_middle_bracket_up",
                            new EmStyle(0, 7, 0, 1, 2));
            actEmbellishedMiddleBracketDn = new EmbellishedAction("em_middle_bracket_dn",
                            new EmStyle(0, 8, 0, 2, 1));
            actEmbellishedBottomBracket = new EmbellishedAction("em_bottom_bracket",
                            new EmStyle(0, 0, 8, 2, 0));
            actEmbellishedTopTilde = new EmbellishedAction("em_top_tilde",
                            new EmStyle(9, 0, 0, 2, 0));
            actEmbellishedTopConstRamp = new EmbellishedAction("em_top_constant_ramp",
                            new EmStyle(11, 0, 0, 2, 0));
            actEmbellishedTopRamp = new EmbellishedAction("em_top_ramp",
                            new EmStyle(10, 0, 0, 2, 0));
            actEmbellishedTopTriangle = new EmbellishedAction("em_top_triangle",
                            new EmStyle(12, 0, 0, 2, 0));

            // The cross codes (18-24) sit in the top position even though their names do not say
            // "top".
            actEmbellishedTopCross = new EmbellishedAction("em_cross",
                            new EmStyle(22, 0, 0, 2, 0));
            actEmbellishedTopCrossHoriz = new EmbellishedAction("em_cross_horizontal",
                            new EmStyle(18, 0, 0, 2, 0));
            actEmbellishedTopCrossHorizDouble = new EmbellishedAction("em_cross_horizontal_double",
                            new EmStyle(20, 0, 0, 2, 0));
            actEmbellishedTopCrossVert = new EmbellishedAction("em_cross_vertical",
                            new EmStyle(19, 0, 0, 2, 0));
            actEmbellishedTopCrossVertDouble = new EmbellishedAction("em_cross_vertical_double",
                            new EmStyle(21, 0, 0, 2, 0));
            actEmbellishedTopCrossSlash = new EmbellishedAction("em_cross_slash",
                            new EmStyle(23, 0, 0, 2, 0));
            actEmbellishedTopCrossBackSlash = new EmbellishedAction("em_cross_back_slash",
                            new EmStyle(24, 0, 0, 2, 0));

            // Short arrows use codes 13-17, top in the first position and bottom in the third,
            // each with fourth argument 2.
            actEmbellishedTopShortLeftArrow = new ShortArrowAction("em_top_short_left_arrow",
                            new EmStyle(13, 0, 0, 2, 0));
            actEmbellishedTopShortRightArrow = new ShortArrowAction("em_top_short_right_arrow",
                            new EmStyle(14, 0, 0, 2, 0));
            actEmbellishedTopShortLeftRightArrow = new ShortArrowAction("em_top_short_left_right_arrow",
                            new EmStyle(15, 0, 0, 2, 0));
            actEmbellishedTopShortLeftSingleArrow = new ShortArrowAction("em_top_short_left_single_arrow",
                            new EmStyle(16, 0, 0, 2, 0));
            actEmbellishedTopShortRightSingleArrow = new ShortArrowAction("em_top_short_right_single_arrow",
                            new EmStyle(17, 0, 0, 2, 0));
            actEmbellishedBottomShortLeftArrow = new ShortArrowAction("em_bottom_short_left_arrow",
                            new EmStyle(0, 0, 13, 2, 0));
            actEmbellishedBottomShortRightArrow = new ShortArrowAction("em_bottom_short_right_arrow",
                            new EmStyle(0, 0, 14, 2, 0));
            actEmbellishedBottomShortLeftRightArrow = new ShortArrowAction("em_bottom_short_left_right_arrow",
                            new EmStyle(0, 0, 15, 2, 0));
            actEmbellishedBottomShortLeftSingleArrow = new ShortArrowAction("em_bottom_short_left_single_arrow",
                            new EmStyle(0, 0, 16, 2, 0));
            actEmbellishedBottomShortRightSingleArrow = new ShortArrowAction("em_bottom_short_right_single_arrow",
                            new EmStyle(0, 0, 17, 2, 0));

            // Long arrows use codes 32-43, skipping 36 and 39, all with fourth argument 1.
            actEmbellishedTopLongLeftArrow = new LongArrowAction("em_top_long_left_arrow",
                            new EmStyle(32, 0, 0, 1, 0));
            actEmbellishedTopLongRightArrow = new LongArrowAction("em_top_long_right_arrow",
                            new EmStyle(33, 0, 0, 1, 0));
            actEmbellishedTopLongLeftRightArrow = new LongArrowAction("em_top_long_left_right_arrow",
                            new EmStyle(34, 0, 0, 1, 0));
            actEmbellishedTopLongLongArrow = new LongArrowAction("em_top_long_long_arrow",
                            new EmStyle(37, 0, 0, 1, 0));
            actEmbellishedTopLongShortArrow = new LongArrowAction("em_top_long_short_arrow",
                            new EmStyle(35, 0, 0, 1, 0));
            actEmbellishedTopLongLongSingleArrow = new LongArrowAction("em_top_long_long_single_arrow",
                            new EmStyle(40, 0, 0, 1, 0));
            actEmbellishedTopLongShortSingleArrow = new LongArrowAction("em_top_long_short_single_arrow",
                            new EmStyle(38, 0, 0, 1, 0));
            actEmbellishedTopLongLeftDuoArrow = new LongArrowAction("em_top_long_left_duo_arrow",
                            new EmStyle(41, 0, 0, 1, 0));
            actEmbellishedTopLongRightDuoArrow = new LongArrowAction("em_top_long_right_duo_arrow",
                            new EmStyle(42, 0, 0, 1, 0));
            actEmbellishedTopLongLeftRightDuoArrow = new LongArrowAction("em_top_long_left_right_duo_arrow",
                            new EmStyle(43, 0, 0, 1, 0));

            actEmbellishedBottomLongLeftArrow = new LongArrowAction("em_bottom_long_left_arrow",
                            new EmStyle(0, 0, 32, 1, 0));
            actEmbellishedBottomLongRightArrow = new LongArrowAction("em_bottom_long_right_arrow",
                            new EmStyle(0, 0, 33, 1, 0));
            actEmbellishedBottomLongLeftRightArrow = new LongArrowAction("em_bottom_long_left_right_arrow",
                            new EmStyle(0, 0, 34, 1, 0));
            actEmbellishedBottomLongLongArrow = new LongArrowAction("em_bottom_long_long_arrow",
                            new EmStyle(0, 0, 37, 1, 0));
            actEmbellishedBottomLongShortArrow = new LongArrowAction("em_bottom_long_short_arrow",
                            new EmStyle(0, 0, 35, 1, 0));
            actEmbellishedBottomLongLongSingleArrow = new LongArrowAction("em_bottom_long_long_single_arrow",
                            new EmStyle(0, 0, 40, 1, 0));
            actEmbellishedBottomLongShortSingleArrow = new LongArrowAction("em_bottom_long_short_single_arrow",
                            new EmStyle(0, 0, 38, 1, 0));
            actEmbellishedBottomLongLeftDuoArrow = new LongArrowAction("em_bottom_long_left_duo_arrow",
                            new EmStyle(0, 0, 41, 1, 0));
            actEmbellishedBottomLongRightDuoArrow = new LongArrowAction("em_bottom_long_right_duo_arrow",
                            new EmStyle(0, 0, 42, 1, 0));
            actEmbellishedBottomLongLeftRightDuoArrow = new LongArrowAction("em_bottom_long_left_right_duo_arrow",
                            new EmStyle(0, 0, 43, 1, 0));

            // Middle long arrows put the code in the second position and, unlike the middle curly
            // pairs, use (1,1) for the last two arguments.
            actEmbellishedMiddleLongLeftArrow = new LongArrowAction("em_middle_long_left_arrow",
                            new EmStyle(0, 32, 0, 1, 1));
            actEmbellishedMiddleLongRightArrow = new LongArrowAction("em_middle_long_right_arrow",
                            new EmStyle(0, 33, 0, 1, 1));
            actEmbellishedMiddleLongLeftRightArrow = new LongArrowAction("em_middle_long_left_right_arrow",
                            new EmStyle(0, 34, 0, 1, 1));
            actEmbellishedMiddleLongLongArrow = new LongArrowAction("em_middle_long_long_arrow",
                            new EmStyle(0, 37, 0, 1, 1));
            actEmbellishedMiddleLongShortArrow = new LongArrowAction("em_middle_long_short_arrow",
                            new EmStyle(0, 35, 0, 1, 1));
            actEmbellishedMiddleLongLongSingleArrow = new LongArrowAction("em_middle_long_long_single_arrow",
                            new EmStyle(0, 40, 0, 1, 1));
            actEmbellishedMiddleLongShortSingleArrow = new LongArrowAction("em_middle_long_short_single_arrow",
                            new EmStyle(0, 38, 0, 1, 1));
            actEmbellishedMiddleLongLeftDuoArrow = new LongArrowAction("em_middle_long_left_duo_arrow",
                            new EmStyle(0, 41, 0, 1, 1));
            actEmbellishedMiddleLongRightDuoArrow = new LongArrowAction("em_middle_long_right_duo_arrow",
                            new EmStyle(0, 42, 0, 1, 1));
            actEmbellishedMiddleLongLeftRightDuoArrow = new LongArrowAction("em_middle_long_left_right_duo_arrow",
                            new EmStyle(0, 43, 0, 1, 1));

            // Every operator family below uses the same seven codes: 16 none, 10 sub, 11 super, 12
            // sub and super, 13 over, 14 under, 15 over and under. The SubSup classes take 10-12
            // and 16, and the OverUnder classes take 13-15. The third argument, given in decimal,
            // is the only thing that tells the families apart.
            actSumWithNone = new SubSupSumAction("sum_with_none", 16, 8721);
            actSumWithSub = new SubSupSumAction("sum_with_sub", 10, 8721);
            actSumWithSup = new SubSupSumAction("sum_with_super", 11, 8721);
            actSumWithSubSup = new SubSupSumAction("sum_with_sub_sup", 12, 8721);
            actSumWithOver = new OverUnderSumAction("sum_with_over", 13, 8721);
            actSumWithUnder = new OverUnderSumAction("sum_with_under", 14, 8721);
            actSumWithOverUnder = new OverUnderSumAction("sum_with_over_under", 15, 8721);

            actUnionWithNone = new SubSupSumAction("union_with_none", 16, 8899);
            actUnionWithSub = new SubSupSumAction("union_with_sub", 10, 8899);
            actUnionWithSup = new SubSupSumAction("union_with_super", 11, 8899);
            actUnionWithSubSup = new SubSupSumAction("union_with_sub_sup", 12, 8899);
            actUnionWithOver = new OverUnderSumAction("union_with_over", 13, 8899);
            actUnionWithUnder = new OverUnderSumAction("union_with_under", 14, 8899);
            actUnionWithOverUnder = new OverUnderSumAction("union_with_over_under", 15, 8899);

            actIntersectWithNone = new SubSupSumAction("intersect_with_none", 16, 8898);
            actIntersectWithSub = new SubSupSumAction("intersect_with_sub", 10, 8898);
            actIntersectWithSup = new SubSupSumAction("intersect_with_super", 11, 8898);
            actIntersectWithSubSup = new SubSupSumAction("intersect_with_sub_sup", 12, 8898);
            actIntersectWithOver = new OverUnderSumAction("intersect_with_over", 13, 8898);
            actIntersectWithUnder = new OverUnderSumAction("intersect_with_under", 14, 8898);
            actIntersectWithOverUnder = new OverUnderSumAction("intersect_with_over_under", 15, 8898);

            actProductWithNone = new SubSupSumAction("product_with_none", 16, 8719);
            actProductWithSub = new SubSupSumAction("product_with_sub", 10, 8719);
            actProductWithSup = new SubSupSumAction("product_with_super", 11, 8719);
            actProductWithSubSup = new SubSupSumAction("product_with_sub_sup", 12, 8719);
            actProductWithOver = new OverUnderSumAction("product_with_over", 13, 8719);
            actProductWithUnder = new OverUnderSumAction("product_with_under", 14, 8719);
            actProductWithOverUnder = new OverUnderSumAction("product_with_over_under", 15, 8719);

            actCoproductWithNone = new SubSupSumAction("coproduct_with_none", 16, 8720);
            actCoproductWithSub = new SubSupSumAction("coproduct_with_sub", 10, 8720);
            actCoproductWithSup = new SubSupSumAction("coproduct_with_super", 11, 8720);
            actCoproductWithSubSup = new SubSupSumAction("coproduct_with_sub_sup", 12, 8720);
            actCoproductWithOver = new OverUnderSumAction("coproduct_with_over", 13, 8720);
            actCoproductWithUnder = new OverUnderSumAction("coproduct_with_under", 14, 8720);
            actCoproductWithOverUnder = new OverUnderSumAction("coproduct_with_over_under", 15, 8720);

            actAndWithNone = new SubSupSumAction("and_with_none", 16, 8896);
            actAndWithSub = new SubSupSumAction("and_with_sub", 10, 8896);
            actAndWithSup = new SubSupSumAction("and_with_super", 11, 8896);
            actAndWithSubSup = new SubSupSumAction("and_with_sub_sup", 12, 8896);
            actAndWithOver = new OverUnderSumAction("and_with_over", 13, 8896);
            actAndWithUnder = new OverUnderSumAction("and_with_under", 14, 8896);
            actAndWithOverUnder = new OverUnderSumAction("and_with_over_under", 15, 8896);

            actOrWithNone = new SubSupSumAction("or_with_none", 16, 8897);
            actOrWithSub = new SubSupSumAction("or_with_sub", 10, 8897);
            actOrWithSup = new SubSupSumAction("or_with_super", 11, 8897);
            actOrWithSubSup = new SubSupSumAction("or_with_sub_sup", 12, 8897);
            actOrWithOver = new OverUnderSumAction("or_with_over", 13, 8897);
            actOrWithUnder = new OverUnderSumAction("or_with_under", 14, 8897);
            actOrWithOverUnder = new OverUnderSumAction("or_with_over_under", 15, 8897);

            // The integral families keep the same seven-code scheme but use the Integral classes.
            actIntegralWithNone = new SubSupIntegralAction("integral_with_none", 16, 8747);
            actIntegralWithSub = new SubSupIntegralAction("integral_with_sub", 10, 8747);
            actIntegralWithSup = new SubSupIntegralAction("integral_with_super", 11, 8747);
            actIntegralWithSubSup = new SubSupIntegralAction("integral_with_sub_sup", 12, 8747);
            actIntegralWithOver = new OverUnderIntegralAction("integral_with_over", 13, 8747);
            actIntegralWithUnder = new OverUnderIntegralAction("integral_with_under", 14, 8747);
            actIntegralWithOverUnder = new OverUnderIntegralAction("integral_with_over_under", 15, 8747);

            actDoubleIntegralWithNone = new SubSupIntegralAction("double_integral_with_none", 16, 8748);
            actDoubleIntegralWithSub = new SubSupIntegralAction("double_integral_with_sub", 10, 8748);
            actDoubleIntegralWithSup = new SubSupIntegralAction("double_integral_with_super", 11, 8748);
            actDoubleIntegralWithSubSup = new SubSupIntegralAction("double_integral_with_sub_sup", 12, 8748);
            actDoubleIntegralWithOver = new OverUnderIntegralAction("double_integral_with_over", 13, 8748);
            actDoubleIntegralWithUnder = new OverUnderIntegralAction("double_integral_with_under", 14, 8748);
            actDoubleIntegralWithOverUnder = new OverUnderIntegralAction("double_integral_with_over_under", 15, 8748);

            actTripleIntegralWithNone = new SubSupIntegralAction("triple_integral_with_none", 16, 8749);
            actTripleIntegralWithSub = new SubSupIntegralAction("triple_integral_with_sub", 10, 8749);
            actTripleIntegralWithSup = new SubSupIntegralAction("triple_integral_with_super", 11, 8749);
            actTripleIntegralWithSubSup = new SubSupIntegralAction("triple_integral_with_sub_sup", 12, 8749);
            actTripleIntegralWithOver = new OverUnderIntegralAction("triple_integral_with_over", 13, 8749);
            actTripleIntegralWithUnder = new OverUnderIntegralAction("triple_integral_with_under", 14, 8749);
            actTripleIntegralWithOverUnder = new OverUnderIntegralAction("triple_integral_with_over_under", 15, 8749);

            actLineIntegralWithNone = new SubSupIntegralAction("line_integral_with_none", 16, 8750);
            actLineIntegralWithSub = new SubSupIntegralAction("line_integral_with_sub", 10, 8750);
            actLineIntegralWithSup = new SubSupIntegralAction("line_integral_with_super", 11, 8750);
            actLineIntegralWithSubSup = new SubSupIntegralAction("line_integral_with_sub_sup", 12, 8750);
            actLineIntegralWithOver = new OverUnderIntegralAction("line_integral_with_over", 13, 8750);
            actLineIntegralWithUnder = new OverUnderIntegralAction("line_integral_with_under", 14, 8750);
            actLineIntegralWithOverUnder = new OverUnderIntegralAction("line_integral_with_over_under", 15, 8750);

            actDoubleLineIntegralWithNone = new SubSupIntegralAction("double_line_integral_with_none", 16, 8751);
            actDoubleLineIntegralWithSub = new SubSupIntegralAction("double_line_integral_with_sub", 10, 8751);
            actDoubleLineIntegralWithSup = new SubSupIntegralAction("double_line_integral_with_super", 11, 8751);
            actDoubleLineIntegralWithSubSup = new SubSupIntegralAction("double_line_integral_with_sub_sup", 12, 8751);
            actDoubleLineIntegralWithOver = new OverUnderIntegralAction("double_line_integral_with_over", 13, 8751);
            actDoubleLineIntegralWithUnder = new OverUnderIntegralAction("double_line_integral_with_under", 14, 8751);
            actDoubleLineIntegralWithOverUnder = new OverUnderIntegralAction("double_line_integral_with_over_under",
                                     15, 8751);

            actTripleLineIntegralWithNone = new SubSupIntegralAction("triple_line_integral_with_none", 16, 8752);
            actTripleLineIntegralWithSub = new SubSupIntegralAction("triple_line_integral_with_sub", 10, 8752);
            actTripleLineIntegralWithSup = new SubSupIntegralAction("triple_line_integral_with_super", 11, 8752);
            actTripleLineIntegralWithSubSup = new SubSupIntegralAction("triple_line_integral_with_sub_sup", 12, 8752);
            actTripleLineIntegralWithOver = new OverUnderIntegralAction("triple_line_integral_with_over", 13, 8752);
            actTripleLineIntegralWithUnder = new OverUnderIntegralAction("triple_line_integral_with_under", 14, 8752);
            actTripleLineIntegralWithOverUnder = new OverUnderIntegralAction("triple_line_integral_with_over_under",
                                     15, 8752);

            actClockwiseContourIntegralWithNone = new SubSupIntegralAction("clockwise_contour_integral_with_none",
                                     16, 8754);
            actClockwiseContourIntegralWithSub = new SubSupIntegralAction("clockwise_contour_integral_with_sub",
                                     10, 8754);
            actClockwiseContourIntegralWithSup = new SubSupIntegralAction("clockwise_contour_integral_with_super",
                                     11, 8754);
            actClockwiseContourIntegralWithSubSup = new SubSupIntegralAction("clockwise_contour_integral_with_sub_sup",
                                     12, 8754);
            actClockwiseContourIntegralWithOver = new OverUnderIntegralAction("clockwise_contour_integral_with_over",
                                     13, 8754);
            actClockwiseContourIntegralWithUnder = new OverUnderIntegralAction("clockwise_contour_integral_with_under",
                                     14, 8754);
            actClockwiseContourIntegralWithOverUnder = new OverUnderIntegralAction("clockwise_contour_integral_with_over_under",
                                     15, 8754);

            actCounterClockwiseContourIntegralWithNone = new SubSupIntegralAction("counter_clockwise_contour_integral_with_none",
                                     16, 8755);
            actCounterClockwiseContourIntegralWithSub = new SubSupIntegralAction("counter_clockwise_contour_integral_with_sub",
                                     10, 8755);
            actCounterClockwiseContourIntegralWithSup = new SubSupIntegralAction("counter_clockwise_contour_integral_with_super",
                                     11, 8755);
            actCounterClockwiseContourIntegralWithSubSup = new SubSupIntegralAction("counter_clockwise_contour_integral_with_sub_sup",
                                     12, 8755);
            actCounterClockwiseContourIntegralWithOver = new OverUnderIntegralAction("counter_clockwise_contour_integral_with_over",
                                     13, 8755);
            actCounterClockwiseContourIntegralWithUnder = new OverUnderIntegralAction("counter_clockwise_contour_integral_with_under",
                                     14, 8755);
            actCounterClockwiseContourIntegralWithOverUnder = new OverUnderIntegralAction("counter_clockwise_contour_integral_with_over_under",
                                     15, 8755);

            actOverUnderSymbol = new OverUnderSymbolAction[43];
            // The third argument follows the name prefix throughout: 0 on every over_ entry, 1 on
            // under_, 2 on super_, 3 on sub_ and 4 on left_super_. The same code point is reused
            // with different third arguments, e.g. 0x307 at index 0 (over) and index 19 (under).
            actOverUnderSymbol[0] = new OverUnderSymbolAction("over_1dot",
                            0x307, 0);
            actOverUnderSymbol[1] = new OverUnderSymbolAction("over_2dot",
                            0x308, 0);
            actOverUnderSymbol[2] = new OverUnderSymbolAction("over_3dot",
                            0x22ef, 0);
            // Slots 3 and 22 are left null while their neighbours stay in place, so the other
            // indices do not shift. Any code that walks this array has to skip nulls.
            actOverUnderSymbol[3] = null;
            actOverUnderSymbol[4] = new OverUnderSymbolAction("super_prime",
                            0x2032, 2);
            actOverUnderSymbol[5] = new OverUnderSymbolAction("super_double_prime",
                            0x2033, 2);
            actOverUnderSymbol[6] = new OverUnderSymbolAction("super_triple_prime",
                            0x2034, 2);
            actOverUnderSymbol[7] = new OverUnderSymbolAction("over_prime",
                            0x2032, 0);
            actOverUnderSymbol[8] = new OverUnderSymbolAction("over_double_prime",
                            0x2033,0);
            actOverUnderSymbol[9] = new OverUnderSymbolAction("over_triple_prime",
                            0x2034,0);
            actOverUnderSymbol[10] = new OverUnderSymbolAction("left_super_reverse_prime",
                            0x2035,4);

            actOverUnderSymbol[11] = new OverUnderSymbolAction("over_tilde",
                       0x303,0);
            actOverUnderSymbol[12] = new OverUnderSymbolAction("over_cap",
                       0x302,0);
            actOverUnderSymbol[13] = new OverUnderSymbolAction("over_reverse_cap",
                       0x30c,0);
            actOverUnderSymbol[14] = new OverUnderSymbolAction("over_brever",
                       0x306,0);
            actOverUnderSymbol[15] = new OverUnderSymbolAction("over_reverse_breve",
                       0x311,0);
            actOverUnderSymbol[16] = new OverUnderSymbolAction("over_ring",
                       0x2da,0);
            actOverUnderSymbol[17] = new OverUnderSymbolAction("super_ring",
                       0x2da,2);
            actOverUnderSymbol[18] = new OverUnderSymbolAction("sub_ring",
                       0x2da,3);

            actOverUnderSymbol[19] = new OverUnderSymbolAction("under_1dot",
                    0x307,1);
            actOverUnderSymbol[20] = new OverUnderSymbolAction("under_2dot",
                    0x308,1);
            actOverUnderSymbol[21] = new OverUnderSymbolAction("under_3dot",
                    0x22ef,1);
            actOverUnderSymbol[22] = null;

            actOverUnderSymbol[23] = new OverUnderSymbolAction("under_tilde",
                    0x303,1);
            actOverUnderSymbol[24] = new OverUnderSymbolAction("under_cap",
                    0x302,1);
            actOverUnderSymbol[25] = new OverUnderSymbolAction("under_reverse_cap",
                    0x30c,1);
            actOverUnderSymbol[26] = new OverUnderSymbolAction("under_brever",
                    0x306,1);
            actOverUnderSymbol[27] = new OverUnderSymbolAction("under_reverse_breve",
                    0x311,1);
            actOverUnderSymbol[28] = new OverUnderSymbolAction("under_ring",
                    0x2da,1);

            // Lines and arrows come in matching over/under pairs: indices 29-35 use 0 and indices
            // 36-42 repeat the same seven code points with 1.
            actOverUnderSymbol[29] = new OverUnderSymbolAction("over_line",
                    0x305,0);
            actOverUnderSymbol[30] = new OverUnderSymbolAction("over_double_line",
                    0x33f,0);
            actOverUnderSymbol[31] = new OverUnderSymbolAction("over_left_arrow",
                    0x2190,0);
            actOverUnderSymbol[32] = new OverUnderSymbolAction("over_right_arrow",
                    0x2192,0);
            actOverUnderSymbol[33] = new OverUnderSymbolAction("over_left_right_arrow",
                    0x2194,0);
            actOverUnderSymbol[34] = new OverUnderSymbolAction("over_left_single_arrow",
                    0x21bc,0);
            actOverUnderSymbol[35] = new OverUnderSymbolAction("over_right_single_arrow",
                    0x21c0,0);
            actOverUnderSymbol[36] = new OverUnderSymbolAction("under_line",
                    0x305,1);
            actOverUnderSymbol[37] = new OverUnderSymbolAction("under_double_line",
                    0x33f,1);
            actOverUnderSymbol[38] = new OverUnderSymbolAction("under_left_arrow",
                    0x2190,1);
            actOverUnderSymbol[39] = new OverUnderSymbolAction("under_right_arrow",
                    0x2192,1);
            actOverUnderSymbol[40] = new OverUnderSymbolAction("under_left_right_arrow",
                    0x2194,1);
            actOverUnderSymbol[41] = new OverUnderSymbolAction("under_left_single_arrow",
                    0x21bc,1);
            actOverUnderSymbol[42] = new OverUnderSymbolAction("under_right_single_arrow",
                    0x21c0,1);

            // The first two MatrixStyle arguments match the digits of the name in order, e.g.
            // "matrix_2x3" gives (2,3). The last two are always 1,1.
            actMatrix1x2 = new MatrixAction("matrix_1x2",
                    new MatrixStyle(1,2,1,1));
            actMatrix2x1 = new MatrixAction("matrix_2x1",
                    new MatrixStyle(2,1,1,1));
            actMatrix2x2 = new MatrixAction("matrix_2x2",
                    new MatrixStyle(2,2,1,1));
            actMatrix1x3 = new MatrixAction("matrix_1x3",
                    new MatrixStyle(1,3,1,1));
            actMatrix3x1 = new MatrixAction("matrix_3x1",
                    new MatrixStyle(3,1,1,1));
            actMatrix3x3 = new MatrixAction("matrix_3x3",
                    new MatrixStyle(3,3,1,1));
            actMatrix1x4 = new MatrixAction("matrix_1x4",
                    new MatrixStyle(1,4,1,1));
            actMatrix4x1 = new MatrixAction("matrix_4x1",
                    new MatrixStyle(4,1,1,1));
            actMatrix4x4 = new MatrixAction("matrix_4x4",
                    new MatrixStyle(4,4,1,1));
            actMatrix2x3 = new MatrixAction("matrix_2x3",
                    new MatrixStyle(2,3,1,1));
            actMatrix3x2 = new MatrixAction("matrix_3x2",
                    new MatrixStyle(3,2,1,1));
            actMatrix3x4 = new MatrixAction("matrix_3x4",
                    new MatrixStyle(3,4,1,1));
            actMatrix4x3 = new MatrixAction("matrix_4x3",
                    new MatrixStyle(4,3,1,1));

            // Each argument matches its name suffix; space-3 is the only negative one.
            actSpace3 = new SpaceAction("space3", 3);
            actSpace4 = new SpaceAction("space4", 4);
            actSpace5 = new SpaceAction("space5", 5);
            actSpaceNeg3 = new SpaceAction("space-3", -3);
            actSpace18 = new SpaceAction("space18", 18);
            actSpace36 = new SpaceAction("space36", 36);

            String[] trigNames = { "sin", "cos", "tan", "cot","sec","csc",
                            "arcsin", "arccos", "arctan", "arccot",
                            "sinh", "cosh", "tanh", "coth"};
            // Each of the 14 names produces eight actions, 112 in total, e.g. "sin_x",
            // "sin_inverse_x", "sin_square_x", "sin_super_x", "sin(x)", "sin_inverse(x)",
            // "sin_square(x)" and "sin_super(x)". None is assigned to a field, so anything these
            // objects must leave behind has to come from their constructors.
            for (String trig : trigNames) {
                new FunctionAction(trig+"_x", trig);
                new FunctionWithSuperAction(trig+"_inverse_x", trig, "-1");
                new FunctionWithSuperAction(trig+"_square_x", trig, "2");
                // The _super variants pass an empty superscript, where the inverse and square
                // variants pass "-1" and "2".
                new FunctionWithSuperAction(trig+"_super_x", trig, "");
                new FunctionWithBraceAction(trig+"(x)", trig);
                new FunctionWithSuperAndBraceAction(trig+"_inverse(x)", trig, "-1");
                new FunctionWithSuperAndBraceAction(trig+"_square(x)", trig, "2");
                new FunctionWithSuperAndBraceAction(trig+"_super(x)", trig, "");
            }
            // "lim" gets only an under variant and an under-with-brace variant, stored in fields
            // rather than left to the loop pattern.
            limx = new FunctionWithUnderAction("limx", "lim");
            lim_x_ = new FunctionWithUnderAndBraceAction("lim(x)", "lim");

            actSymbolGrkSmall = new SymbolAction[32];
            // The list is positional and must keep 32 entries. Indices 17 and 18 both hold
            // "sigma", so that string does not single out one action. The last seven entries are
            // empty strings.
            String[] letters = {"alpha", "beta", "gamma","delta", "epsilon", "zeta", "eta",
                            "theta", "iota", "kappa", "lambda", "mu",
                            "nu", "xi", "omicron", "pi", "rho",
                            "sigma", "sigma", "tau", "upsilon",
                            "phi", "chi","psi", "omega", "", "", "",
                            "", "", "", ""};
            // The bound 32 must match both the array length and the letters list; if letters has
            // fewer entries, letters[i] throws. Code points run consecutively from 0x3b1 to 0x3b1
            // + 31 = 0x3d0, so an action's index is its offset from 0x3b1.
            for (int i = 0; i < 32; i++) {
                actSymbolGrkSmall[i] = new SymbolAction(
                                "symbol_grk_small_"+i,
                                (char)(0x3b1+i), null, false,
                                letters[i]);
            }

            actSymbolGrkLarge = new SymbolAction[26];
            // 26 consecutive code points, 0x391 through 0x3aa. Unlike the small letters, no name
            // string is passed.
            for (int i = 0; i < 26; i++) {
                actSymbolGrkLarge[i] = new SymbolAction(
                                "symbol_grk_large_"+i,
                                (char)(0x391+i), null, false);
            }

            actSymbolArrow = new SymbolAction[90];
            // 90 consecutive code points, 0x2190 through 0x2190 + 89 = 0x21e9, all built with true
            // as the fourth argument.
            for (int i = 0; i < 90; i++) {
                actSymbolArrow[i] = new SymbolAction(
                                "symbol_arrow_"+i,
                                (char)(0x2190+i), "op", true);
            }
            // This table is written in decimal, unlike the hex tables below. It is not in
            // ascending order: 9655 comes after 9786. Names are taken from position, so sorting or
            // inserting renames the actions that follow.
            int[] shapeCodes = new int[] {8962,
                            9632,9633,9642,9643,9644,9645,
                            9648,9649,9650,9651,9670,9671,9674,
                            9675,9676,9679,9702,9786,9655,9788,
                            9824,9827,9829,9830};
            // Sized from shapeCodes.length, so adding a code needs no other change here; it holds
            // 25 entries now.
            actSymbolShape = new SymbolAction[shapeCodes.length];
            for (int i = 0; i < shapeCodes.length; i++) {
                // Every code in these tables fits in 16 bits. A value above 0xFFFF would be
                // truncated silently by the (char) cast.
                actSymbolShape[i] = new SymbolAction(
                                "symbol_shape_"+i,
                                (char)shapeCodes[i], "op", false);
            }

            // 35 entries. This count feeds straight into the actSymbolOp length below, so adding
            // or removing one code means changing nothing else, as long as the ranges stay put.
            int[] opCodes = new int[] {0xb1,0xd8,0xf7,0xf8,
                            0x2234,0x2235,0x2236,0x2237,0x223b,
                            0x223c,0x223d,0x2241,0x2242,0x2243,
                            0x2244,0x2245,0x2246,0x2247,0x2248,
                            0x2249,0x224a,0x224b,0x224c,0x224d,
                            0x225c,0x22b2,0x22b3,0x22c0,0x22c1,
                            0x22c2,0x22c3,0x22c4,0x22c5,0x22c6,
                            0x22cd};
            // Length is the sum of the five ranges filled below. There are 35 opCodes plus four
            // inclusive ranges: 0x2200..0x2219 (26), 0x221d..0x222a (14), 0x2260..0x228b (44) and
            // 0x2295..0x22a1 (13). Each hex difference is one short of its range's count, and the
            // trailing +4 makes up those four. That gives 35 + 25 + 13 + 43 + 12 + 4 = 132. If a
            // loop bound below changes, this sum must change the same way; otherwise the last loop
            // runs past the end or leaves null slots at the tail.
            actSymbolOp = new SymbolAction[opCodes.length+0x2219-0x2200+
                         0x222a-0x221d+0x228b-0x2260+0x22a1-0x2295+4
                        ];
            // idxOp keeps counting across all five loops, so each "symbol_op_N" name depends on
            // where its loop sits in the sequence. Inserting, removing or reordering a range
            // renames every action after it. With the current bounds the ranges take indices 0-25,
            // 26-39, 40-74, 75-118 and 119-131.
            int idxOp = 0;
            // Both ends are inclusive, which is why this range holds 26 entries while the hex
            // difference is 25.
            for (int c = 0x2200; c <= 0x2219; c++, idxOp++) {
                // The fourth argument is c > 0x2207, so only the first eight code points (0x2200
                // through 0x2207, indices 0-7) get false; the other 18 in this range get true.
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)c, "op", c>0x2207);
            }
            for (int c = 0x221d; c <= 0x222a; c++, idxOp++) {
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)c, "op", true);
                // 0x221e is constructed with true like the rest of its range, then has isSpaced
                // cleared; it sits at index 27. The override has to stay inside the same
                // iteration, after the constructor, because idxOp only advances in the loop
                // update.
                if (c==0x221e) actSymbolOp[idxOp].isSpaced = false;
            }
            // Fills indices 40-74 in table order. That order, not the code-point value, decides
            // each name.
            for (int i = 0; i < opCodes.length; i++, idxOp++) {
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)opCodes[i], "op", true);
            }
            // 44 entries, indices 75-118.
            for (int c = 0x2260; c <= 0x228b; c++, idxOp++) {
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)c, "op", true);
            }
            // 13 entries, indices 119-131; the final idxOp is 132, equal to the array length.
            for (int c = 0x2295; c <= 0x22a1; c++, idxOp++) {
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)c, "op", true);
            }

            // Ten codes. idxOpBasic advances with i, so the names run symbol_op_basic_0 through
            // symbol_op_basic_9 by position.
            int[] basicOpCodes = new int[] {0x2b,0x2212,0xd7,0xf7,
                           0xb1,0x3f,0x3d,0x2f,0x3c,0x3e};
            actSymbolOpBasic = new SymbolAction[basicOpCodes.length];
            int idxOpBasic = 0;
            for (int i = 0; i < basicOpCodes.length; i++, idxOpBasic++) {
                actSymbolOpBasic[idxOpBasic] = new SymbolAction(
                                "symbol_op_basic_"+idxOpBasic,
                                (char)basicOpCodes[i], "op", true);
            }

            // Eight codes. These are built with false as the fourth argument, unlike the basic
            // operators above.
            int[] basicBracketCodes = new int[] {0x28,0x29,0x5b,0x5d,
                    0x3a,0x3b,0x7b,0x7d};
            actSymbolOpBasic2 = new SymbolAction[basicBracketCodes.length];
            int idxBracket = 0;
            for (int i = 0; i < basicBracketCodes.length; i++, idxBracket++) {
                actSymbolOpBasic2[idxBracket] = new SymbolAction(
                        "symbol_op_basic2_"+idxBracket,
                                (char)basicBracketCodes[i], "op", false);
            }

            // 34 codes, named symbol_letters_0 through symbol_letters_33 by position.
            int[] letterCodes = new int[] {0x2102,0x2103,0x2109,0x210b,
                    0x210c,0x210d,0x210e,0x210f,0x2110,0x2111,
                    0x2112,0x2115,0x2118,0x2119,0x211a,0x211b,
                    0x211c,0x211d,0x2124,0x2126,0x2127,0x2128,
                    0x212a,0x212b,0x212c,0x212d,0x212e,0x212f,
                    0x2130,0x2131,0x2132,0x2133,0x2134,0x2135};
            actSymbolLetters = new SymbolAction[letterCodes.length];
            int idxLetter = 0;
            for (int i = 0; i < letterCodes.length; i++, idxLetter++) {
                actSymbolLetters[idxLetter] = new SymbolAction(
                        "symbol_letters_"+idxLetter,
                                (char)letterCodes[i], "op", false);
            }

            // Built after the fence entries because it reads actFence[0] and actFence[1]. Array
            // initialisers evaluate eagerly, so a null in either slot at this point would be
            // stored as null.
            defaultActions = new Action[] {
                            new StyledInsertBreakAction(),
                            new DeletePrevCharAction(),
                            new DeleteNextCharAction(),
                            actFence[0],
                            actFence[1]
            };

            // One call per F_ table, keyed by that table's name in lower case. The second argument
            // is an AWT style constant (ITALIC or PLAIN). These calls run last, after all tables
            // and actions exist.
            setDepoFont("default", Font.ITALIC, "Times New Roman");
            setDepoFont("text", Font.PLAIN, "Times New Roman");
            setDepoFont("op", Font.PLAIN, "Lucida Sans Unicode");
            setDepoFont("largeop", Font.PLAIN, "Latin Modern Math");
            setDepoFont("function", Font.ITALIC, "Times New Roman");
            setDepoFont("identifier", Font.ITALIC, "Times New Roman");
            setDepoFont("number", Font.PLAIN, "Times New Roman");
            setDepoFont("string", Font.PLAIN, "Times New Roman");
            setDepoFont("letter", Font.PLAIN, "Times New Roman");
        }
    }

}
