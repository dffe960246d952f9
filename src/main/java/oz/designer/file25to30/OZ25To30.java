/*
 * Converts report definitions stored as XML into report files whose headers carry version 3.0.0.1.
 * Each source file yields a report file (.ozr) and a data-info file (.odi), and each output starts
 * with a binary header from OZCommonFileHeader followed by UTF-8 XML text. utill2 is the entry
 * point: it captures console output, and dispatchConversion chooses a single file, a flat
 * directory walk or a recursive one, all of which end in convertFile. transformDocument parses the
 * source and moves OZDATAMODULE into a separate document for the .odi output. It also builds the
 * form-parameter and form-set lists and sends every other top-level element through
 * convertElement, which recursively rewrites borders, margins, scripts, chart labels and data
 * names. Static fields carry the current document's default labels and chart style between those
 * recursive calls and are reset for each file, so conversions have to run one at a time.
 */
package oz.designer.file25to30;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.file.VERSION_INFO;
import com.sun.xml.parser.DocumentBuilderFactoryImpl;
import com.sun.xml.tree.XmlDocument;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import oz.script.node.ScriptCompiler;
import oz.script.convert.ScriptConverter;
import oz.xml.OZXmlInputReader;

/**
 * All members are static and are used without an instance. The private fields further down hold
 * per-document state that transformDocument resets and the recursive helpers read.
 */
public class OZ25To30 {

	/**
	 * Chart style codes, read from an OZCHART element's STYLE attribute. The helpers below
	 * classify them by arithmetic rather than by name, using style/10 and style%10. For example,
	 * many _AC names sit at 10–19, many _PE names at 20–29, and the H-prefixed styles from 500 up;
	 * is2Type reports the range 401–499. LINE_STYLE and DEFAULT_STYLE share 0, which is also the
	 * value convertElement uses when STYLE is missing.
	 */
	public static final int DEFAULT_STYLE =  0;
	public static final int LINE_STYLE =	  0;
	public static final int BAR_STYLE =	  1;
	public static final int SCATTER_STYLE =	2;
	public static final int PIE_STYLE =	  3;
	public static final int AREA_STYLE =	  4;
	public static final int LINE_STYLE_NOPOINT =	5;
	public static final int RADIANT_STYLE =	6;
	public static final int RADIANT_STYLE_NOPOINT = 7;
	public static final int STEP_STYLE =	8;
	public static final int CUSTOM_STYLE =	9;

	public static final int	LINE_STYLE_AC =	10;
	public static final int	BAR_STYLE_AC =	11;
	public static final int	SCATTER_STYLE_AC =	12;
	public static final int	AREA_STYLE_AC = 	14;
	public static final int	LINE_STYLE_AC_NOPOINT = 	15;
	public static final int	RADIANT_STYLE_AC = 	16;
	public static final int	RADIANT_STYLE_AC_NOPOINT = 	17;
	public static final int	CUSTOM_STYLE_AC = 	19;

	public static final int	LINE_STYLE_PE =	20;
	public static final int	BAR_STYLE_PE =	21;
	public static final int	SCATTER_STYLE_PE =	22;
	public static final int	AREA_STYLE_PE = 	24;
	public static final int	LINE_STYLE_PE_NOPOINT = 	25;
	public static final int	RADIANT_STYLE_PE = 	26;
	public static final int	RADIANT_STYLE_PE_NOPOINT = 	27;
	public static final int	CUSTOM_STYLE_PE = 29;

	public static final int LINE_STYLE_3D =	40;
	public static final int BAR_STYLE_3D_X =	41;
	public static final int PIE_STYLE_3D = 	43;
	public static final int AREA_STYLE_3D = 	44;
	public static final int BAR_STYLE_3D_X_AC =	51;
	public static final int AREA_STYLE_3D_AC = 	54;
	public static final int BAR_STYLE_3D_X_PE =	61;
	public static final int AREA_STYLE_3D_PE = 	64;

	public static final int BAR_STYLE_3D_Z =	71;

	public static final int LINE_STYLE_R3D = 	90;
	public static final int BAR_STYLE_R3D =	91;
	public static final int AREA_STYLE_R3D = 	94;
	public static final int PIE_STYLE_R3D =	93;

	public static final int BUBBLE_STYLE =		102;
	public static final int BUBBLE_LINE_STYLE = 100;
	public static final int BUBBLE_LINE_STYLE_NOPOINT =	105;

	public static final int HBAR_STYLE = 		201;
	public static final int HBAR_STYLE_AC = 	211;
	public static final int HBAR_STYLE_PE = 	221;
	public static final int VCYLINDER_STYLE =	202;
	public static final int VCYLINDER_STYLE_AC =	212;
	public static final int VCYLINDER_STYLE_PE =	222;
	public static final int HCYLINDER_STYLE = 	203;
	public static final int HCYLINDER_STYLE_AC = 	213;
	public static final int HCYLINDER_STYLE_PE = 	223;
	public static final int HBAR_STYLE_3D =	241;
	public static final int VCYLINDER_STYLE_3D =	242;
	public static final int HCYLINDER_STYLE_3D =	243;
	public static final int VCONE_STYLE_3D=		244;
	public static final int HCONE_STYLE_3D=		245;
	public static final int VPYRAMID_STYLE_3D=	246;
	public static final int HPYRAMID_STYLE_3D=	247;
	public static final int HBAR_STYLE_3D_AC =	251;
	public static final int VCYLINDER_STYLE_3D_AC =	252;
	public static final int HCYLINDER_STYLE_3D_AC =	253;
	public static final int VCONE_STYLE_3D_AC=		254;
	public static final int HCONE_STYLE_3D_AC=		255;
	public static final int VPYRAMID_STYLE_3D_AC=	256;
	public static final int HPYRAMID_STYLE_3D_AC=	257;
	public static final int HBAR_STYLE_3D_PE =	261;
	public static final int VCYLINDER_STYLE_3D_PE =	262;
	public static final int HCYLINDER_STYLE_3D_PE =	263;
	public static final int VCONE_STYLE_3D_PE =		264;
	public static final int HCONE_STYLE_3D_PE=		265;
	public static final int VPYRAMID_STYLE_3D_PE=	266;
	public static final int HPYRAMID_STYLE_3D_PE=	267;
	public static final int VCYLINDER_STYLE_3D_Z=	272;
	public static final int VCONE_STYLE_3D_Z =		274;
	public static final int VPYRAMID_STYLE_3D_Z =	276;
	public static final int CYLINDER_STYLE_R3D=	282;
	public static final int CONE_STYLE_R3D=		284;
	public static final int PYRAMID_STYLE_R3D=	286;

	public static final int PIE_STYLE_SPLIT =	303;
	public static final int PIE_STYLE_SPLIT_3D=	343;
	public static final int PIE_STYLE_SPLIT_R3D =393;

	public static final int LINE_STYLE_3D2 = 	440;
	public static final int AREA_STYLE_3D2 = 	444;
	public static final int BAR_STYLE_3D_Z2 =	471;
	public static final int VCYLINDER_STYLE_3D_Z2=	472;
	public static final int VCONE_STYLE_3D_Z2 = 474;
	public static final int VPYRAMID_STYLE_3D_Z2 =	476;
	public static final int LINE_STYLE_R3D2 = 	490;
	public static final int BAR_STYLE_R3D2 =	491;
	public static final int AREA_STYLE_R3D2 = 	494;
	public static final int CYLINDER_STYLE_R3D2 = 482;
	public static final int CONE_STYLE_R3D2 =	484;
	public static final int PYRAMID_STYLE_R3D2 =	486;

	public static final int HAREA_STYLE = 		504;
	public static final int HLINE_STYLE = 		500;
	public static final int HSCATTER_STYLE = 	502;
	public static final int HLINE_STYLE_NOPOINT = 	505;
	public static final int HSTEP_STYLE = 	508;
	public static final int HCUSTOM_STYLE =	509;

	public static final int HLINE_STYLE_AC = 	510;
	public static final int HSCATTER_STYLE_AC = 	512;
	public static final int HAREA_STYLE_AC = 	514;
	public static final int HLINE_STYLE_AC_NOPOINT = 	515;
	public static final int HCUSTOM_STYLE_AC =	519;

	public static final int HLINE_STYLE_PE = 	520;
	public static final int HSCATTER_STYLE_PE = 	522;
	public static final int HAREA_STYLE_PE = 	524;
	public static final int HLINE_STYLE_PE_NOPOINT = 	525;
	public static final int HCUSTOM_STYLE_PE =	529;

	public static final int HAREA_STYLE_3D_AC = 	554;
	public static final int HAREA_STYLE_3D_PE =	564;

	public static final int GAUGE_STYLE =				603;


	/**
	 * Slot codes for chart titles, labels, legend and data. The same numbers appear as
	 * CHARTLABELTYPE values in adjustChartLabels and adjustMargins; for instance, 7 (Y_LABEL) is
	 * copied as 12 (Y_LABEL2). Those methods compare string literals and parsed ints, not these
	 * constants.
	 */
	public static final int TOP_TITLE	=	0;
	public static final int BOTTOM_TITLE	=	1;
	public static final int X_TITLE	  =	2;
	public static final int X_TITLE2	 =	3;
	public static final int Y_TITLE	  =	4;
	public static final int Y_TITLE2	 =	5;
	public static final int X_LABEL	  =	6;
	public static final int Y_LABEL	  =	7;
	public static final int LEGEND	   =	8;
	public static final int DATA		 =	9;
	public static final int Z_LABEL	  =	10;
	public static final int LEGEND_TITLE =	11;
	public static final int Y_LABEL2	 =	12;
	public static final int LABEL_TOTAL	 =	13;
	public static final int	SHAPE_COMP =	20;

	/**
	 * Tag codes returned by getTagCode. HOTSPRING and OZREPORT share the value 1, so a switch on a
	 * getTagCode result cannot tell those two tags apart.
	 */
	public static final int VERSION	  =0;

	public static final int HOTSPRING	=1;

	public static final int OZREPORT		 =1;
	public static final int OZREGION		=705;


	public static final int DEFAULTLABEL		=104;
	public static final int BASICLABEL			=105;

	public static final int REPORTINFO =101;

	public static final int BAND 		=3;
	public static final int OZBACKBAND		=33;
	public static final int DATABAND 	=4;
	public static final int SIDEBAND 	=5;

	/**
	 * Element tag codes. Several of them equal chart style codes: CIRCLE and PIE_STYLE_SPLIT are
	 * both 303, and GBODY and GAUGE_STYLE are both 603. The two sets are compared only within
	 * their own kind, tag codes with getTagCode results and style codes with parsed STYLE values.
	 */
	public static final int LINE		  =301;
	public static final int ARROW		  =320;
	public static final int RECT		  =302;
	public static final int CIRCLE	   =303;
	public static final int LABEL		=304;
	public static final int FORMATLABEL	  =305;
	public static final int DATALABEL	 =306;
	public static final int IMAGEDATALABEL=307;
	public static final int DATAURLIMAGE	=308;
	public static final int BARCODE		=309;
	public static final int BARCODE2		=315;
	public static final int PARAMLABEL	=310;
	public static final int SYSTEMLABEL	=311;
	public static final int IMAGE	=312;
	public static final int EXPLABEL	=313;

	public static final int OZGROUPLABEL2 =314;
	public static final int OZNOTE		  =316;

	public static final int ONESHAPE =390;

	public static final int CROSSTAB	  =401;
	public static final int CROSSTAB2	  =406;
	public static final int CTTITLESHAPE  =402;
	public static final int CTVALUESHAPE  =403;
	public static final int CTVALUETITLESHAPE  =404;
	public static final int CTMAINTITLESHAPE  =405;
	public static final int OZGROUPVALUESHAPE  =407;
	public static final int PIVOTS   	 =411;
	public static final int VALUEPIVOTS   	 =412;
	public static final int SUMMARYPIVOT   =422;
	public static final int GROUPPIVOT   	 =421;
	public static final int VALUEPIVOT   	 =423;

	public static final int CHART		 =501;
	public static final int OZGROUP	  =511;
	public static final int OZGROUP2	  =515;

	public static final int OZGROUPLABEL	=512;
	public static final int OZGROUPTEXT =513;

	public static final int		OZTABLE	=514;

	public static final int	OZTTLABEL =520;

	public static final int	OZICBUTTON =531;
	public static final int	OZICRADIOBUTTON =532;
	public static final int	OZICCHECKBOX =533;
	public static final int	OZICTEXTBOX =534;
	public static final int	OZICLISTBOX =535;

	public static final int	OZGROUP3	  =601;
	public static final int	GROUPBASIS	  =602;
	public static final int	GBODY	  =603;
	public static final int	GHEADER	  =604;
	public static final int	GFOOTER	  =605;
	public static final int	GPHEADER	  =606;
	public static final int	GPFOOTER	  =607;
	public static final int EXPANDER		  =701;
	public static final int	DEXPANDER		  =702;

	public static final int	CHARTLABEL		  =750;

	public static final int	OZGANTT	  =801;
	public static final int	OZGTBAR	  =802;
	public static final int	OZGANTTLABEL	  =803;
	public static final int	OZGTBARTITLE	  =804;
	public static final int	GTPLANLABEL	  =805;
	public static final int	GTRESULTLABEL	  =806;

	public static final int	OZTABLELABEL	=810;

	public static final int	OZTABLESTATIC	=820;

	public static final int	OZFONTDESC   =	901;
	public static final int	OZFONTFAMILY   =	902;
	public static final int	OZFORMPARAMS   =904;
	public static final int	OZFORMPARAM   =905;
	public static final int	OZFORMCALCULATEDPARAM   =906;
	public static final int	OZODILIST   =907;
	public static final int	OZODIITEM   =908;
	public static final int	OZGRIDINFO   =909;

	/**
	 * ERROR has the same value, -1, that getTagCode returns for an unrecognised tag name.
	 */
	public static final int BEGIN = 0;
	public static final int ERROR = -1;


	/**
	 * True only for styles 401 through 499, such as LINE_STYLE_3D2 (440) and CONE_STYLE_R3D2
	 * (484); 400 and 500 both fall outside. convertElement stores the result in is2TypeChart,
	 * which changes which CHARTLABELTYPE adjustMargins treats as the bar axis.
	 */
	public static final boolean is2Type(int style){
		if ((style > 400) && (style < 500))
			return true;
		return false;
	}
	/**
	 * Uses integer division, so every style from 100 to 199 counts as a bubble: 102 gives 1 and is
	 * true, 99 gives 0, and 200 gives 2.
	 */
	public static final boolean isBubble(int style) {
		if (style/100 == 1)
			return true;
		else
			return false;
	}
	/**
	 * Only the 200–300 range can yield true here. Inside it an odd code counts as horizontal: 201
	 * HBAR_STYLE and 203 HCYLINDER_STYLE give true, while 202 VCYLINDER_STYLE gives false.
	 * H-prefixed styles from 500 up return false here; getChartDirection classifies them in
	 * earlier checks.
	 */
	public static final boolean isHorizontal(int style) {
		int test = style;
		if ( (test >= 200) && (test <= 300) ) {
			if ( (test/100) == 5 ) {
				return true;
			} else {
				// Halving and doubling with integer division drops the low bit, so the comparison
				// fails only for even values: 203 becomes 202, which differs, so 203 is
				// horizontal.
				if (test !=  (test/2)*2){
					return true;
				}else {
				return false;
				}
			}
		} else {
			return false;
		}
	}
	/**
	 * Divides by ten and accepts the quotients 9, 28, 39, 48 and 49, i.e. styles 90–99, 280–289,
	 * 390–399, 480–489 and 490–499. Example: PIE_STYLE_SPLIT_R3D 393 gives 39 and is true;
	 * BAR_STYLE_3D_X 41 gives 4 and is false.
	 */
	public static final boolean isR3D(int style) {
		int test;
		test = style/10;
		if ( test == 9 ||
			 test == 39 ||
			 test == 28 ||
			 test == 48 ||
			 test == 49 )
			{
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Works on style/10 and accepts 4–9, 24–28, 34, 41–49 and 55–56, i.e. styles 40–99, 240–289,
	 * 340–349, 410–499 and 550–569. Example: HAREA_STYLE_3D_AC 554 gives 55 and is true;
	 * BAR_STYLE_AC 11 gives 1 and is false. getChartDirection calls it only for codes ending in 4.
	 */
	public static final boolean is3D(int style) {
		int test = 0;

		test = style/10;
		if (test > 3 && test < 10) {
			return true;
		}
		if (test > 23 && test < 29) {
			return true;
		}
		if (test > 54 && test < 57) {
			return true;
		}
		if (test == 34)
			return true;
		if (test > 40 && test < 50) {
			return true;
		}

		return false;
	}

	static public int IN_THE_REPORT =1;
	static public int IN_THE_BAND =2;
	static public int IN_THE_EXPANDER =3;
	static public int IN_THE_GROUP =4;
	static public int IN_THE_TABLE =6;


	static public int IN_THE_REGION =5;
	static public int IN_THE_GANTT =7;
	static public int IN_THE_TABLESTATIC =8;

	/**
	 * Data-module codes. From this group, getTagCode maps only PARAMFIELD, FORMCALCULATEFIELD and
	 * OZFORMSET; transformDocument handles the data module itself by tag name.
	 */
	public static final int DBINFO =2;

	public static final int STARTSQL=102;
	public static final int ENDSQL=103;
	public static final int OZDATAMODULE=211;
	public static final int IGNORENULLDATA=900;
	public static final int OZQUERY=201;
	public static final int OZPARAMETERSET=202;
	public static final int OZPARAMETERSTORE=212;
	public static final int URLDATASOURCE=203;
	public static final int TXTDATASOURCE=204;
	public static final int DATAFIELD=205;
	public static final int PARAMFIELD=206;
	public static final int OZUDSTORE=207;
	public static final int OZUDSET=208;
	public static final int CALCULATEFIELD=209;
	public static final int OZSHADOWDATAGROUP=210;

	public static final int OZSHADOWDATASET=213;

	public static final int OZHTTPSTORE=214;
	public static final int OZFILESTORE=215;
	public static final int OZXMLSET=216;
	public static final int OZCSVSET=217;
	public static final int OZSDMSET=218;

	public static final int OZPIVOTINGSET=219;
	public static final int OZHTTPSTATEMENT=220;
	public static final int OZFILESTATEMENT=221;
	public static final int OZMSISTORE=222;
	public static final int OZMSISET=223;

	public static final int OZDTDSTORE=224;
	public static final int OZDTDSET=225;
	public static final int OZDTDFIELD=226;

	public static final int OZSAPSTORE=229;
	public static final int OZSAPSET=230;

	public static final int TD=252;
	public static final int TR=253;

	public static final int FORMCALCULATEFIELD=260;
	public static final int OZFORMSET=261;


	public static final int DEFAULT_LINE_GAP_ADVANCE= 10;
	public static final int DEFAULT_HORIZONTAL_MARGIN=  0;


	public static final int VERTICAL  =	  1;
	public static final int HORIZONTAL  =	2;
	public static final int VERTICAL_R  =	3;
	public static final int HORIZONTAL_R=	4;
	public static final int VERTICAL2   =	5;
	public static final int VERTICAL2_R =	6;

	public static final int STRETCH_HORIZONTAL  =1;
	public static final int STRETCH_VERTICAL =2;
	public static final int STRETCH_VERTICAL_2BYTE  =3;
	public static final int STRETCH_CLOCKWISE   =4;
	public static final int STRETCH_COUNTCLOCKWISE  =5;
	public static final int STRETCH_HORIZONTAL_2BYTE	  =6;


	public static final int LEFT_A  =1;
	public static final int RIGHT_A =2;
	public static final int CENTER_A =0;

	public static final int TOP_A  =1;
	public static final int BOTTOM_A =2;

	public static final int LR_MARGIN_OFF =2;

	public static final int CHART_USE_YLABEL2 =12;




	public static final int DEFAULT_WORDWRAP  =1;
	public static final int IGNORE_SPACE  	  =2;


		public static final String AUTOFONTSIZE_FALSE = "false";
		public static final String AUTOFONTSIZE_TRUE  = "true";
		public static final String AUTOFONTSIZE_SMALLER  = "smallerOnly";
		public static final String AUTOFONTSIZE_LARGER  = "largerOnly";

	/**
	 * Attribute names exactly as they appear in the XML. DOM getAttribute and setAttribute match
	 * names case-sensitively, so these strings must keep their case. getAttribute returns an empty
	 * string, not null, for a missing attribute, which is why the helpers test length rather than
	 * rely on null.
	 */
	public static final String _ORIENTATION	  ="ORIENTATION";
	public static final String _PAPERHEIGHT		=  "PAPERHEIGHT";
	public static final String _PAPERWIDTH		=  "PAPERWIDTH";
	public static final String _LEFTMARGIN		= "LEFTMARGIN";
	public static final String _TOPMARGIN		= "TOPMARGIN";
	public static final String _BOTTOMMARGIN		= "BOTTOMMARGIN";
	public static final String _RIGHTMARGIN		= "RIGHTMARGIN";
	public static final String _PAPERSIZE		= "PAPERSIZE";
	public static final String _NAME			="NAME";
	public static final String _SRC			="SRC";
	public static final String _STYLE			="STYLE";
	public static final String _PAGEBORDER		="PAGEBORDER";
	public static final String _SUBDATALIST	="SUBDATALIST";
	public static final String _FGCOLOR		="FGCOLOR";
	public static final String _BGCOLOR		="BGCOLOR";
	public static final String _FRAMECOLOR		="FRAMECOLOR";
	public static final String _LEFT			="LEFT";
	public static final String _TOP			="TOP";
	public static final String _WIDTH			="WIDTH";
	public static final String _HEIGHT			="HEIGHT";
	public static final String _DRAWBOTTOM		="DRAWBOTTOM";
	public static final String _DRAWTOP		="DRAWTOP";
	public static final String _DRAWLEFT		="DRAWLEFT";
	public static final String _DRAWRIGHT		="DRAWRIGHT";
	public static final String _OUTER_LINE_TYPE = "OUTER_LINE_TYPE";
	public static final String _TRANSPARENT	="TRANSPARENT";

	public static final String _BANDTYPE		="BANDTYPE";
	public static final String _PARENT			="PARENT";
	public static final String _FORCENEWPAGE	="FORCENEWPAGE";
	public static final String _TOPDOWN		="TOPDOWN";
	public static final String _FIRSTPAGESKIP	="FIRSTPAGESKIP";
	public static final String _LASTPAGESKIP	="LASTPAGESKIP";
	public static final String _IGNORENEWPAGE	="IGNORENEWPAGE";
	public static final String _REPEATNUM		="REPEATNUM";
	public static final String _PAGEENDSTOP		="PAGEENDSTOP";

	public static final String _HEADERDUMMY	="HEADERDUMMY";
	public static final String _FOOTERDUMMY	="FOOTERDUMMY";
	public static final String _BACKBAND	="BACKBAND";
	public static final String _COUNT		="COUNT";
	public static final String _MASTER		="MASTER";


	public static final String _DATASOURCENAME	="DATASOURCENAME";
	public static final String _FIXEDTITLE		="FIXEDTITLE";
	public static final String _FIXEDMASTER	="FIXEDMASTER";


	public static final String _NULLTYPE		="NULLTYPE";
	public static final String _VALIGN			="VALIGN";
	public static final String _HALIGN			="HALIGN";
	public static final String _AUTOFONTSIZE 	="AUTOFONTSIZE";
	public static final String _AUTOSIZE 	="AUTOSIZE";
	public static final String _AUTOSMALLER 	="AUTOSMALLER";

	public static final String _RIGHTRELATED 	="RIGHTRELATED";
	public static final String _DOWNRELATED 	="DOWNRELATED";
	public static final String _WORDWRAP		="WORDWRAP";
	public static final String _WRAPSPACE		=	"WRAPSPACE";

	public static final String _WORDWRAPTYPE = "WORDWRAPTYPE";

	public static final String _NOFRAME		="NOFRAME";
	public static final String _FONTNAME		="FONTNAME";
	public static final String _FONTSIZE		="FONTSIZE";
	public static final String	_FONTSTYLE		="FONTSTYLE";

	public static final String _CLIP		="CLIP";
	public static final String _EFFECT		="EFFECT";
	public static final String _SPACING		="SPACING";
	public static final String _STRETCH		="STRETCH";
	public static final String _FORMAT			="FORMAT";
	public static final String _DATASETNAME	="DATASETNAME";
	public static final String _COLNAME		="COLNAME";
	public static final String _SEPERATOR      =	"SEPERATOR";
	public static final String _SCRIPTCODE     =	"SCRIPTCODE";
	public static final String _CRLFTOLF		="CRLFTOLF";
	public static final String _ANDSYMBOL	 	="ANDSYMBOL";
	public static final String _EXP 			="EXP";
	public static final String _THICKNESS 		= "THICKNESS";
	public static final String _LINETYPE 		="LINETYPE";




	public static final String _TEXTPOSITION 	="TEXTPOSITION";
	public static final String _TEXTGAP 	= "TEXTGAP";
	public static final String _DATAPOSITION 	= "DATAPOSITION";
	public static final String _DATAGAP 	= "DATAGAP";
	public static final String _H_ALIGNMENT 	= "H_ALIGNMENT";
		public static final String _SCALE 			= "SCALE";
		public static final String _RATIO 			= "RATIO";
		public static final String _MARGIONS 		= "MARGIONS";
		public static final String _MARGINS 		= "MARGIONS";
		public static final String _CAPTION 		= "CAPTION";


		public static final String _TEXTPOSITION_2D 	= "TEXTPOSITION_2D";
		public static final String _TEXTGAP_2D 	= "TEXTGAP_2D";
		public static final String _SCALE_2D 			= "SCALE_2D";
		public static final String _RATIO_2D 			= "RATIO_2D";
		public static final String _MARGIONS_2D 		= "MARGIONS_2D";
		public static final String _MARGINS_2D 		= "MARGIONS_2D";
		public static final String _CAPTION_2D 		= "CAPTION_2D";



	public static final String _PRTYPE	 	= "PRTYPE";
	public static final String _FROMTYPE	 	= "FROMTYPE";
	public static final String _TOTYPE	 	= "TOTYPE";
	public static final String _FROMDATE	 	= "FROMDATE";
	public static final String _TODATE	 	= "TODATE";
	public static final String _PRENUM	 	= "PRENUM";
	public static final String _POSTNUM	 	= "POSTNUM";
	public static final String _CRITICALFIELD	 	= "CRITICALFIELD";

	public static final String _LEVELFIELD	 	= "LEVELFIELD";
	public static final String _USEINDENT	 	= "USEINDENT";
	public static final String _INDENTGAP	 	= "INDENTGAP";
	public static final String _INDENTLIST	 	= "INDENTLIST";

	public static final String _FIXEDTABLE	 	= "FIXEDTABLE";
	public static final String _PLANSTARTFIELD	 	= "PLANSTARTFIELD";
	public static final String _PLANENDFIELD	 	= "PLANENDFIELD";
	public static final String _RESULTSTARTFIELD	 	= "RESULTSTARTFIELD";
	public static final String _RESULTENDFIELD	 	= "RESULTENDFIELD";
	public static final String _PLANLABELTYPE	 	= "PLANLABELTYPE";
	public static final String _RESULTLABELTYPE	 	= "RESULTLABELTYPE";
	public static final String _FROMFORMPARAM	 	= "FROMFORMPARAM";
	public static final String _TABLEPROTECTION	 	= "TABLEPROTECTION";
	public static final String _TIMETYPE	 =	"TIMETYPE";
	public static final String _PRBARTYPE	 	= "PRBARTYPE";
	public static final String _PLANBARTYPE	 	= "PLANBARTYPE";
	public static final String _RESULTBARTYPE	 	= "RESULTBARTYPE";
	public static final String _SHOWPLANLABEL	 	= "SHOWPLANLABEL";
	public static final String _SHOWRESULTLABEL	 	= "SHOWRESULTLABEL";
	public static final String _SHOWTODAY	 	= "SHOWTODAY";
	public static final String _SHOWSUNDAY	 	= "SHOWSUNDAY";
	public static final String _SHOWSATURDAY	 	= "SHOWSATURDAY";
	public static final String _SUNDAYORDER	 	= "SUNDAYORDER";
	public static final String _PLANLABELFIELD	 	= "PLANLABELFIELD";
	public static final String _RESULTLABELFIELD	 	= "RESULTLABELFIELD";
	public static final String _TODAYTYPE	 	= "TODAYTYPE";
	public static final String _SUNDAYTYPE	 	= "SUNDAYTYPE";
	public static final String _SATURDAYTYPE	 	= "SATURDAYTYPE";
	public static final String _TODAYCOLOR	 	= "TODAYCOLOR";
	public static final String _SUNDAYCOLOR	 	= "SUNDAYCOLOR";
	public static final String _SATURDAYCOLOR	 	= "SATURDAYCOLOR";

	public static final String _PLANBARCOLOR	 	= "PLANBARCOLOR";
	public static final String _RESULTBARCOLOR	 	= "RESULTBARCOLOR";
	public static final String _PRIORLABELNAME	 	= "PRIORLABELNAME";

	public static final String _FIXEDNEWPAGE = "FIXEDNEWPAGE";

	public static final String _GRID			= "GRID";
	public static final String _LEGEND			= "LEGEND";
	public static final String _TITLE			= "TITLE";
	public static final String _PATTERN		= "PATTERN";
	public static final String _NUMTICKSY		= "NUMTICKSY";
	public static final String _YAXISMIN		= "YAXISMIN";
	public static final String _YAXISMAX       =	"YAXISMAX";
	public static final String _GRAPHBORDERL		= "GRAPHBORDERL";
	public static final String _GRAPHBORDERT		= "GRAPHBORDERT";
	public static final String _GRAPHBORDERB		= "GRAPHBORDERB";
	public static final String _GRAPHBORDERR		= "GRAPHBORDERR";

	public static final String _showChartTitle      =	"showChartTitle";
	public static final String _showXAxis           =	"showXAxis";
	public static final String _showYAxis          =	"showYAxis";
	public static final String _showXMainTick      =	"showXMainTick";
	public static final String _showXSubTick       =	"showXSubTick";
	public static final String _showXLabel         =	"showXLabel";
	public static final String _showYMainTick      =	"showYMainTick";
	public static final String _showYSubTick       =	"showYSubTick";
	public static final String _showYLabel         =	"showYLabel";
	public static final String _showBottomTitle    =	"showBottomTitle";
	public static final String _showData           =	"showData";
	public static final String _xItemTitle         =	"xItemTitle";
	public static final String _ySeriesTitle       =	"ySeriesTitle";
	public static final String _bottomTitle        =	"bottomTitle";
	public static final String _chartTitleColor    =	"chartTitleColor";
	public static final String _xMainTickColor     =	"xMainTickColor";
	public static final String _xSubTickColor      =	"xSubTickColor";
	public static final String _xLabelColor        =	"xLabelColor";
	public static final String _yMainTickColor     =	"yMainTickColor";
	public static final String _ySubTickColor      =	"ySubTickColor";
	public static final String _yLabelColor        =	"yLabelColor";
	public static final String _xItemTitleColor    =	"xItemTitleColor";
	public static final String _ySeriesTitleColor  =	"ySeriesTitleColor";
	public static final String _backgroundColor    =	"backgroundColor";
	public static final String _bottomTitleColor   =	"bottomTitleColor";
	public static final String _dataColor          =	"dataColor";
	public static final String _chartTitleFontSIZE     =	"chartTitleFontSIZE";
	public static final String _chartTitleFontNAME     =	"chartTitleFontNAME";
	public static final String _chartTitleFontSTYLE     =	"chartTitleFontSTYLE";
	public static final String _xItemTitleFontSIZE     =	"xItemTitleFontSIZE";
	public static final String _xItemTitleFontNAME     =	"xItemTitleFontNAME";
	public static final String _xItemTitleFontSTYLE     =	"xItemTitleFontSTYLE";
	public static final String _ySeriesTitleFontSIZE   =	"ySeriesTitleFontSIZE";
	public static final String _ySeriesTitleFontNAME   =	"ySeriesTitleFontNAME";
	public static final String _ySeriesTitleFontSTYLE   =	"ySeriesTitleFontSTYLE";
	public static final String _yLabelFontSIZE         =	"yLabelFontSIZE";
	public static final String _yLabelFontNAME         =	"yLabelFontNAME";
	public static final String _yLabelFontSTYLE         =	"yLabelFontSTYLE";

	public static final String _xLabelFontSIZE         =	"xLabelFontSIZE";
	public static final String _xLabelFontNAME         =	"xLabelFontNAME";
	public static final String _xLabelFontSTYLE         =	"xLabelFontSTYLE";
	public static final String _legendFontSIZE         =	"legendFontSIZE";
	public static final String _legendFontNAME         =	"legendFontNAME";
	public static final String _legendFontSTYLE         =	"legendFontSTYLE";
	public static final String _bottomTitleFontSIZE    =	"bottomTitleFontSIZE";
	public static final String _bottomTitleFontNAME    =	"bottomTitleFontNAME";
	public static final String _bottomTitleFontSTYLE    =	"bottomTitleFontSTYLE";
	public static final String _dataFontSIZE           =	"dataFontSIZE";
	public static final String _dataFontNAME           =	"dataFontNAME";
	public static final String _dataFontSTYLE           =	"dataFontSTYLE";
	public static final String _maxSeriesNum       =	"maxSeriesNum";
	public static final String _maxRowsNum         =	"maxRowsNum";
	public static final String _legendPos          =	"legendPos";
	public static final String _pieVertGap         =	"pieVertGap";
	public static final String _pieHoriGap         =	"pieHoriGap";
	public static final String _xItemField         =	"xItemField";
	public static final String _ySeriesField       =	"ySeriesField";
	public static final String _valueField         =	"valueField";
	public static final String _chartVertGap       =	"chartVertGap";
	public static final String _chartHoriGap       =	"chartHoriGap";
	public static final String _valueOption        =	"valueOption";
	public static final String _barThickness       =	"barThickness";
	public static final String _use3DBar           =	"use3DBar";
	public static final String _period             =	"period";
	public static final String _lineThick          =	"lineThick";

	public static final String _XLabel_LineCnt  =	"XLabel_LineCnt";
	public static final String _bind_Type       =	"bind_Type";
	public static final String _customStyle           =	"customStyle";
	public static final String _XDoubleBind           =	"XDoubleBind";
	public static final String _XRemainCut           =	"XRemainCut";

	public static final String _DEPTH		= "DEPTH";
	public static final String _AGGREGATION		= "AGGREGATION";
	public static final String _DATASET		= "DATASET";

	public static final String _LAYOUT		= "LAYOUT";
	public static final String _SHOWTITLE		= "SHOWTITLE";
	public static final String _ROWCNT		= "ROWCNT";
	public static final String _COLCNT		= "COLCNT";
	public static final String _VALUECNT		= "VALUECNT";
	public static final String _ROWCELLCNT		= "ROWCELLCNT";
	public static final String _COLCELLCNT		= "COLCELLCNT";
	public static final String _LEFTBASIS	= "LEFTBASIS";
	public static final String _TOPBASIS	= "TOPBASIS";
	public static final String _ISLIST	= "ISLIST";
	public static final String _DUMMYCHK	= "DUMMYCHK";
	public static final String _FIXEDPOSITION	= "FIXEDPOSITION";
	public static final String _OMITSUM	= "OMITSUM";
	public static final String _MERGECELL	= "MERGECELL";
	public static final String _ROWPIVOTHEXTEND	= "ROWPIVOTHEXTEND";

	public static final String _TYPE		= "TYPE";
	public static final String _NEWPAGE		= "NEWPAGE";
	public static final String _HEADERNAME		= "HEADERNAME";
	public static final String _FOOTERNAME		= "FOOTERNAME";
	public static final String _ROWCOUNT		= "ROWCOUNT";
	public static final String _ISFIXFORM		= "ISFIXFORM";
	public static final String _SHOWCOUNT		= "SHOWCOUNT";
	public static final String _HAVETITLE		= "HAVETITLE";
	public static final String _FIXTITLE		= "FIXTITLE";
	public static final String _FIELDNAME ="FIELDNAME";
	public static final String _TEXT		= "TEXT";
	public static final String _SHOWDEVIDELINE = "SHOWDEVIDELINE";

	public static final String _PIVOT		= "PIVOT";
	public static final String _ROW			= "ROW";
	public static final String _COLUMN			= "COLUMN";
	public static final String _VALUE			= "VALUE";
	public static final String _ROWPRIORITY	= "ROWPRIORITY";
	public static final String _GROUPID		= "GROUPID";
	public static final String _SUMMARYID		= "SUMMARYID";
	public static final String _ISVISIBLE		= "ISVISIBLE";
	public static final String _SORTTYPE		= "SORTTYPE";

	public static final String _VISIBLE		= "VISIBLE";
	public static final String  _MOVABLE		= "MOVABLE";
	public static final String  _EDITABLE		= "EDITABLE";
	public static final String  _CHANGEABLE	= "CHANGEABLE";

	public static final String _ROWS	= "ROWS";
	public static final String _COLUMNS	= "COLUMNS";
	public static final String _ECLEVEL	= "ECLEVEL";
	public static final String _MODE	= "MODE";
	public static final String _TRUNCATED	= "TRUNCATED";
	public static final String _XYRATIO	= "XYRATIO";
	public static final String _XDIM	= "XDIM";

	public static final String _PAINTTYPE	= "PAINTTYPE";
	public static final String _DATATYPE	= "DATATYPE";
	public static final String _PAINTALLOW	= "PAINTALLOW";
	public static final String _CHARSET	= "CHARSET";


	public static final String _APRINTSCALE = "APRINTSCALE";
	public static final String _APRINTSCALE_2D = "APRINTSCALE_2D";
	public static final String _IMGSTYLE = "IMGSTYLE";
	public static final String _BARCODE_ROTATION = "BARCODE_ROTATION";
	public static final String _BINDTYPE	= "BINDTYPE";
	public static final String _HGAP = "HGAP";
	public static final String _VGAP = "VGAP";
	public static final String _DASH = "DASH";
	public static final String _GAP = "GAP";

	public static final String _IMG_CHANGEABLE = "IMG_CHANGEABLE";

	public static final String _NOPRINT = "NOPRINT";
	public static final String _PRINTONLY = "PRINTONLY";

	public static final String _ODINAME = "ODINAME";
	public static final String _REPORT_SCRIPT_OPTION = "REPORT_SCRIPT_OPTION";

	public static final String _TOC_LEVEL = "TOC_LEVEL";




	/**
	 * Upper-cases the tag with the default locale and compares it against a fixed list of element
	 * names, returning the matching tag code. Most names are the constant's name with an OZ
	 * prefix, but some differ: OZBAND gives BAND, OZCTPIVOTS gives PIVOTS, and OZDBURLIMAGE gives
	 * DATAURLIMAGE. A null tag throws. Each of the five per-element helpers in convertElement
	 * calls this again, so every element is looked up five times.
	 */
	protected static int getTagCode( String tag ) {
		String codeName = tag.toUpperCase();
				if(codeName.equals("HOTSPRING"  ))
				return HOTSPRING;
			else
				if(codeName.equals("VERSION"  ))
				return VERSION;

			else
			if(codeName.equals("ONESHAPE" ))
				return ONESHAPE;
			else
			if(codeName.equals("OZBAND"  ))
				return BAND;
			else
			if(codeName.equals("OZBACKBAND"  ))
				return OZBACKBAND;
			else
			if(codeName.equals("OZDATABAND"  ))
				return DATABAND;
			else
			if(codeName.equals("OZREPORT"  ))
				return OZREPORT;
			else
			if(codeName.equals("OZFONTDESC"  ))
				return OZFONTDESC;
			else
			if(codeName.equals("OZFONTFAMILY"  ))
				return OZFONTFAMILY;

			else
			if(codeName.equals("OZSIDEBAND"  ))
				return SIDEBAND;
			else
			if(codeName.equals("OZLINE"  ))
				return LINE;
			else
			if(codeName.equals("OZRECT"  ))
				return RECT;
			else
			if(codeName.equals("OZCIRCLE"  ))
				return CIRCLE;
			else
			if(codeName.equals("OZTABLELABEL"  ))
				return OZTABLELABEL;

			else
			if(codeName.equals("OZCROSSTAB"  ))
				return CROSSTAB;
			else
			if(codeName.equals("OZCROSSTAB2"  ))
				return CROSSTAB2;

			else
			if(codeName.equals("OZCTMAINTITLESHAPE"  ))
				return CTMAINTITLESHAPE;
			else
			if(codeName.equals("OZCTTITLESHAPE"  ))
				return CTTITLESHAPE;
			else
			if(codeName.equals("OZCTVALUESHAPE"  ))
				return CTVALUESHAPE;
			else
			if(codeName.equals("OZCTVALUETITLESHAPE"  ))
				return CTVALUETITLESHAPE;

			else
			if(codeName.equals("OZGROUPVALUESHAPE"  ))
				return OZGROUPVALUESHAPE;
			else
			if(codeName.equals("OZCTPIVOTS"  ))
				return PIVOTS;
			else
			if(codeName.equals("OZCTGROUPPIVOT"  ))
				return GROUPPIVOT;
			else
			if(codeName.equals("OZCTVALUEPIVOTS"  ))
				return VALUEPIVOTS;
			else
			if(codeName.equals("OZCTVALUEPIVOT"  ))
				return VALUEPIVOT;
			else
			if(codeName.equals("OZCTSUMMARYPIVOT"  ))
				return SUMMARYPIVOT;
			else
			if(codeName.equals("CHARTLABEL"  ))
				return CHARTLABEL;
			else
			if(codeName.equals("OZCHART"  ))
				return CHART;
			else
			if(codeName.equals("OZGROUP"  ))
				return OZGROUP;
			else
			if(codeName.equals("OZGROUP2"  ))
				return OZGROUP2;
			else
			if(codeName.equals("OZTABLE"  ))
				return OZTABLE;
			else
			if(codeName.equals("OZGROUPLABEL2"  ))
				return OZGROUPLABEL2;
			else
			if(codeName.equals("OZGROUPTEXT"  ))
				return OZGROUPTEXT;
			else
			if(codeName.equals("OZEXPANDER"  ))
				return EXPANDER;
			else
			if(codeName.equals("OZDATAEXPANDER"  ))
				return DEXPANDER;
			else
			if(codeName.equals("OZGROUP3"  ))
				return OZGROUP3;
			else
			if(codeName.equals("GROUPBASIS"  ))
				return GROUPBASIS;
			else
			if(codeName.equals("GBODY"  ))
				return GBODY;
			else
			if(codeName.equals("GHEADER"  ))
				return GHEADER;
			else
			if(codeName.equals("GFOOTER"  ))
				return GFOOTER;
			else
			if(codeName.equals("GPHEADER"  ))
				return GPHEADER;
			else
			if(codeName.equals("GPFOOTER"  ))
				return GPFOOTER;
			else
			if(codeName.equals("OZNOTE"  ))
				return OZNOTE;

			else
			if(codeName.equals("OZARROW"  ))
				return ARROW;
			else
			if(codeName.equals("OZREGION"  ))
				return OZREGION;

			else
			if(codeName.equals("REPORTINFO"  ))
				return REPORTINFO;
			else

			if(codeName.equals("DEFAULTLABEL"  ))
				return DEFAULTLABEL;
			else
			if(codeName.equals("BASICLABEL"  ))
				return BASICLABEL;


			else
			if(codeName.equals("OZFORMPARAMS"  ))
				return OZFORMPARAMS;
			else
			if(codeName.equals("OZFORMPARAM"  ))
				return OZFORMPARAM;
			else
			if(codeName.equals("OZFORMCALCULATEDPARAM"  ))
				return OZFORMCALCULATEDPARAM;

			else
			if(codeName.equals("OZODILIST"  ))
				return OZODILIST;
			else
			if(codeName.equals("OZODIITEM"  ))
				return OZODIITEM;

			else
			if(codeName.equals("PARAMFIELD"  ))
				return PARAMFIELD;

			else
			if(codeName.equals("FORMCALCULATEFIELD"  ))
				return FORMCALCULATEFIELD;
			else
			if(codeName.equals("OZFORMSET"  ))
				return OZFORMSET;

			else
			if(codeName.equals("OZGRIDINFO"  ))
				return OZGRIDINFO;





			else

			if(codeName.equals("OZDATALABEL"  ))
				return DATALABEL;
			else

			if(codeName.equals("OZIMAGE"  ))
				return IMAGE;
			else
			if(codeName.equals("OZFORMATLABEL"  ))
				return FORMATLABEL;
			else
			if(codeName.equals("OZGROUPLABEL"  ))
				return OZGROUPLABEL;
			else

			if(codeName.equals("OZEXPLABEL"  ))
				return EXPLABEL;
			else

				if(codeName.equals("OZBARCODE"  ))
						return BARCODE;
					else
				if(codeName.equals("OZBARCODE2"  ))
						return BARCODE2;

				else
				if(codeName.equals("OZDBURLIMAGE"  ))
					return DATAURLIMAGE;
			else
			if(codeName.equals("OZLABEL"  ))
				return LABEL;
			else
			if(codeName.equals("OZIMAGEDATALABEL"  ))
				return IMAGEDATALABEL;

		else
				if(codeName.equals("OZPARAMLABEL"  ))
						return PARAMLABEL;
					else
				if(codeName.equals("OZSYSTEMLABEL"  ))
						return SYSTEMLABEL;
					else
				if(codeName.equals("OZTABLESTATIC"  ))
						return OZTABLESTATIC;
					else
			if(codeName.equals("OZTTLABEL"  ))
				return OZTTLABEL;

				else
				if(codeName.equals("OZICBUTTON"  ))
						return OZICBUTTON;
					else
				if(codeName.equals("OZICRADIOBUTTON"  ))
						return OZICRADIOBUTTON;
					else
				if(codeName.equals("OZICCHECKBOX"  ))
						return OZICCHECKBOX;
					else
				if(codeName.equals("OZICTEXTBOX"  ))
						return OZICTEXTBOX;
					else
				if(codeName.equals("OZICLISTBOX"  ))
						return OZICLISTBOX;
					else
					if(codeName.equals("OZGANTT"  ))
					return OZGANTT;
					else
					if(codeName.equals("OZGTBAR"  ))
					return OZGTBAR;
					else
					if(codeName.equals("OZGANTTLABEL"  ))
					return OZGANTTLABEL;
					else
					if(codeName.equals("OZGTBARTITLE"  ))
					return OZGTBARTITLE;
					else
					if(codeName.equals("GTPLANLABEL"  ))
					return GTPLANLABEL;
					else
					if(codeName.equals("GTRESULTLABEL"  ))
					return GTRESULTLABEL;




		// Reached when no name matched. Callers switch on the result, so -1 falls to their default
		// branch and the element is left unchanged.
		return -1;
	}

	/**
	 * Entry point. arg[0] is the option, arg[1] the source file or directory, and arg[2] the
	 * output directory. Everything the conversion prints, including stack traces, goes into an
	 * in-memory buffer that is returned as text. With fewer than three arguments,
	 * ArrayIndexOutOfBoundsException is thrown inside the try; its stack trace is printed while
	 * output is still redirected, so it also ends up in the returned text.
	 */
	public static String utill2(String[] arg) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try{

			// Autoflush is on, so each println reaches the buffer at once. Both this PrintStream
			// and new String use the platform default charset, so the captured bytes decode back
			// consistently.
			PrintStream psTmp = new PrintStream(bo,true);
			System.setOut( psTmp );
			System.setErr( psTmp );

			// When dispatchConversion reports false, an empty string is returned instead of the
			// log; the finally block still restores the real streams.
			if (!dispatchConversion(arg[0], new File(arg[1]), new File(arg[2])))
				return "";

			// The streams are restored here, before the buffer is read, and again in finally, so
			// the original streams come back on every exit path.
			System.setOut(out);
			System.setErr(err);

			return new String(bo.toByteArray());
		}catch(Throwable ex){
			ex.printStackTrace();
		}finally{
			System.setOut(out);
			System.setErr(err);
		}
		return new String(bo.toByteArray());



	}


    /**
     * Maps the option to a conversion, matching option names case-insensitively or by numeric
     * code. 103 converts one file into dest, 101 converts the .xml files of one directory, and 102
     * also descends into subdirectories. 201 and 202 run the flat and the recursive walk with the
     * options flag set. An unknown option only prints a message and still returns true.
     */
    private static boolean dispatchConversion(String option, File target, File dest) throws Exception {

    	if(target==null)return false;


		if(option.equalsIgnoreCase("25to30(a file)") || option.equalsIgnoreCase("103")){
			// A single file gets an empty category, so its outputs land directly in dest rather
			// than in a subfolder.
			convertFile(target,target.getAbsoluteFile().getParentFile(),dest,"");
		}else if(option.equalsIgnoreCase("25to30") || option.equalsIgnoreCase("101")){
			convertDirectory(target,target,dest,false,false);
		}else if(option.equalsIgnoreCase("25to30(recursive)") || option.equalsIgnoreCase("102")){
			convertDirectory(target,target,dest,true,false);
		}else if(option.equalsIgnoreCase("201")){
			convertDirectory(target,target,dest,false,true);
		}else if(option.equalsIgnoreCase("202")){
			convertDirectory(target,target,dest,true,true);
		}else{
			System.out.println(option + " is invalid.");
		}




		return true;
    }

    /**
     * Converts every entry in directory whose name ends in .xml, in any case; other files are
     * ignored, and subdirectories are entered only when recursive is set. orgDir stays the root of
     * the walk through recursion, so each output keeps its path relative to that root. The catch
     * covers the whole loop, so an exception here ends this directory's walk. Failures inside
     * convertFile are caught there and let the loop continue.
     */
    private static void convertDirectory(File directory, File orgDir, File destDir, boolean recursive, boolean options) {

    	try{
    		if (!directory.isDirectory()) {
				System.out.println(" is not Directory");
				return;
			}
			File[] files = directory.listFiles();
			// listFiles returns null when the directory cannot be read. Both that case and an
			// empty directory end the walk with a message.
			if (files == null || files.length < 1) {
				System.out.println("XML File is not exit");
				return;
			}

			String baseDir = orgDir.getAbsolutePath();
			String selectPath = directory.getAbsolutePath();
			// category is the directory's path below the root, with backslashes turned into
			// slashes. For example, root C:\r and directory C:\r\sales\q1 give /sales/q1, and the
			// root itself gives an empty string. The substring relies on directory lying inside
			// orgDir, which the recursion ensures.
			String category = selectPath.substring(
					baseDir.length(), selectPath.length());
			category = category.replace('\\', '/');
			for (int index = 0; index < files.length; index++) {
				if (files[index].isDirectory()) {
					if (recursive) {
						convertDirectory(files[index], orgDir, destDir, recursive, options);
					}
					continue;
				}
				String extension = files[index].getName().toLowerCase();
				if (extension.endsWith(".xml")) {
					convertFile(files[index], directory, destDir, category);
				}
			}
    	}catch(Throwable ex){
    		ex.printStackTrace();
    	}
    }

    /**
     * Writes two files into destDir/category, both named after the source with its last four
     * characters replaced: one with .ozr and one with .odi. For example, sales.xml gives sales.ozr
     * and sales.odi. Any failure prints Failed In with a stack trace and returns, so a directory
     * walk moves on to the next file; a partly written output file is left in place.
     */
    private static void convertFile(File xmlFile, File xmlDir, File destDir, String category){




    	Reader reader = null;
		Writer writer = null;
		try {
			File fDir = new File(destDir,category);
			// mkdirs creates any missing levels of the category path and does nothing when they
			// already exist.
			fDir.mkdirs();
			// The last four characters are cut without checking that they are .xml. The
			// single-file option passes any name through, and a name shorter than four characters
			// throws here and is reported as a failure.
			File f = new File(fDir, xmlFile.getName().substring(0,
			xmlFile.getName().length() - 4) + ".ozr");

			System.out.println("Convert start : " + xmlFile.getName() + " >> " + f.getName());

			// The binary header goes onto the raw stream before the UTF-8 writer emits anything,
			// so it comes ahead of the XML text. Writing through the writer first would put text
			// in front of the header.
			FileOutputStream destFile = new FileOutputStream(f);
			writer = new OutputStreamWriter(destFile, "UTF-8");
			// If the header cannot be written, the method returns, and the finally block closes
			// the writer together with the stream under it.
			if (!writeReportHeader(destFile)){
				System.out.println("Failed In " + xmlFile);
				return;
			}


			// The source is read through OZXmlInputReader, wrapped in a BufferedReader, and handed
			// to the parser as a character stream.
			OZXmlInputReader xmlReader = new OZXmlInputReader(new FileInputStream(xmlFile));
			reader = new BufferedReader(xmlReader);

			// The .odi file sits beside the report in the same category folder and shares its base
			// name.
			RTValue is_script_bce = convertWithOdi(reader, writer, new File(fDir, xmlFile.getName().substring(0,xmlFile.getName().length() - 4) + ".odi"), fDir, category);

			// The log line shows the .odi base name that transformDocument stored in the returned
			// RTValue.
			System.out.println("Convert end   : " +
				f.getName() + " <odi : " + is_script_bce.odi + ">" );
		}catch(Throwable ex){
			System.out.println("Failed In " + xmlFile);
			ex.printStackTrace();





		}finally{
			// Closing the writer also closes destFile beneath it. Errors while closing are ignored
			// so they cannot replace the conversion's own outcome.
			try{
				if ( writer != null ) writer.close();
				if ( reader != null ) reader.close();
			}catch(Throwable ex){
			}
		}
    }


    /**
     * Opens the .odi file, writes its binary header to the raw stream, and then wraps the stream
     * in a UTF-8 writer for the data-module XML that transformDocument produces. If the header
     * cannot be written, the stream is closed and an exception propagates to convertFile. The
     * finally block closes odiDest, and with it the file, whether or not the transform succeeded.
     * The report writer dest is left for the caller to close.
     */
    private static RTValue convertWithOdi(Reader source, Writer dest, File odiFile, File odiDir, String category) throws Exception {
        Writer odiDest = null;
        try {
            FileOutputStream odiOut = new FileOutputStream(odiFile);
            if (!writeOdiHeader(odiOut)) {
                odiOut.close();
                throw new Exception("odi header write error!");
            }
            odiDest = new OutputStreamWriter(odiOut, "UTF-8");
            return transformDocument(source, dest, odiDest, odiFile, category);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            if (odiDest != null) {
                odiDest.close();
            }
        }
    }

    
    /**
     * Top-level BASICLABEL and DEFAULTLABEL elements of the document being converted.
     * transformDocument sets them as it meets them in document order, so any label converted
     * before those elements appear gets no inherited values from findInheritedAttribute.
     */
    private static Element basicLabel = null;
    private static Element defaultLabel = null;
    /**
     * The most recent OZCHART met by convertElement. It is set before the chart's children are
     * converted, so its CHARTLABEL descendants see the chart's direction. It stays set for later
     * elements until the next document resets it.
     */
    private static Element chartElement = null;
    
    /**
     * Both are derived from the chart's STYLE, by getChartDirection and is2Type. adjustMargins
     * reads them to decide whether a chart label lies on the bar axis.
     */
    private static int chartStyleDirection = 0;
    private static boolean is2TypeChart = false;

    /**
     * Parses the report XML and moves each top-level OZDATAMODULE into a second document for the
     * .odi output. It builds the OZFORMPARAMS and OZODILIST blocks, converts every other top-level
     * element through convertElement, and then writes both documents as UTF-8. The returned
     * RTValue carries the .odi base name and the module flags SCRIPTBCE, IGNORENULLDATA and
     * PARAMETERFLAG.
     */
    private static RTValue transformDocument(Reader source, Writer dest,
    		Writer odiDest, File odiFile, String category) throws Exception {

    	// The shared static state is reset first so that labels and chart settings from a
    	// previously converted file cannot leak into this one.
    	basicLabel = null;
    	defaultLabel = null;
    	chartElement = null;
    	
    	chartStyleDirection = 0;
    	is2TypeChart = false;

        String odiBaseName = odiFile.getName();
        // Drops the last four characters of the .odi file name, so sales.odi gives sales. This
        // base name is written as ODINAME on the OZODIITEM.
        odiBaseName = odiBaseName.substring(0, odiBaseName.length() - 4);

        String stripOdi = odiBaseName;

        // Drops one leading slash and turns any remaining slashes into underscores; a plain name
        // such as sales passes through unchanged. The result is the name passed to script
        // conversion and written as ODINAME on elements.
        if (stripOdi.startsWith("/")) {
            stripOdi = stripOdi.substring(1);
        }
        String odiName = stripOdi.replace('/', '_');
        RTValue returnValue = new RTValue();

        returnValue.odi = odiName;

        // The documents must come from this parser implementation, because the final write calls
        // cast them to XmlDocument, which fails for a Document made by another factory.
        DocumentBuilderFactory docBuilderFactory = new DocumentBuilderFactoryImpl();
        DocumentBuilder docFactory = docBuilderFactory.newDocumentBuilder();

        Document doc = docFactory.parse(new InputSource(source));


        docBuilderFactory = new DocumentBuilderFactoryImpl();
        docFactory = docBuilderFactory.newDocumentBuilder();

        // An empty document that receives the copied data module; it is serialised into the .odi
        // file.
        Document doc2 = docFactory.newDocument();


        Element element = doc.getDocumentElement();
        
        
        NodeList nodeList = element.getChildNodes();
        // Created in the report document but appended to the root only after the loop. It
        // therefore collects OZFORMPARAM and OZFORMCALCULATEDPARAM entries from every data module
        // and ends up after OZODILIST.
        Element element2 = doc.createElement("OZFORMPARAMS");
        // getChildNodes is live, so removing nodes inside the loop would shift later indices and
        // skip nodes. Removals are collected here and carried out after the loop.
        Vector vecRemove = new Vector();

        Vector vecFormSets = new Vector();

        // Whitespace-only text between top-level elements is removed. Other non-element nodes,
        // such as comments, are left in place.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {

                if (node.getNodeType() == Node.TEXT_NODE){
                	 if(node.getNodeValue().trim().length()<1){
                    	vecRemove.addElement(node);
                    }else{
                    	node.setNodeValue(node.getNodeValue());
                    }
                }
            }

            else if (node.getNodeName().equalsIgnoreCase("OZDATAMODULE")) {

                // getElementsByTagName searches every descendant and matches case-sensitively,
                // unlike the equalsIgnoreCase checks on top-level names. Shadow dataset children
                // are rewritten before the module is copied, so the .odi output gets the wrapped
                // DATAFIELD form.
                NodeList shadowList = ((Element)node).getElementsByTagName("OZSHADOWDATASET");
                for (int x = 0; x < shadowList.getLength(); ++x) {
                    wrapDataFields((Element)shadowList.item(x), doc);
                }

                // Each PARAMFIELD anywhere in the module becomes an OZFORMPARAM that copies
                // FIELDNAME, VALUE and TYPE; an absent attribute is copied as an empty string.
                NodeList paramList = ((Element)node).getElementsByTagName("PARAMFIELD");
                for (int x = 0; x < paramList.getLength(); ++x) {
                    Node node1 = paramList.item(x);
                    Element newNode = doc.createElement("OZFORMPARAM");
                    newNode.setAttribute("FIELDNAME", ((Element)node1).getAttribute("FIELDNAME"));
                    newNode.setAttribute("VALUE", ((Element)node1).getAttribute("VALUE"));
                    newNode.setAttribute("TYPE", ((Element)node1).getAttribute("TYPE"));
                    element2.appendChild(newNode);
                }

                NodeList calcList = ((Element)node).getElementsByTagName("CALCULATEFIELD");
                for (int x = 0; x < calcList.getLength(); ++x) {

                Node node1 = calcList.item(x);


                String fieldvalue = "";
                // Only a text node that is the first child gets decoded. The decoded text is
                // written back, so the copy of the module sent to the .odi file carries it too; a
                // field without text gives an empty VALUE.
                if ((node1.getFirstChild() != null)
                        && (node1.getFirstChild().getNodeType() == Node.TEXT_NODE)) {
                    fieldvalue = ScriptCompiler.decodeLineBreaks(node1.getFirstChild().getNodeValue());
                    node1.getFirstChild().setNodeValue(fieldvalue);
                }

                // Only calculated fields directly inside an OZPARAMETERSET become
                // OZFORMCALCULATEDPARAM entries, and their VALUE is the decoded text content
                // rather than a VALUE attribute.
                if (node1.getParentNode().getNodeName().equalsIgnoreCase("OZPARAMETERSET")){
                Element newNode = doc.createElement("OZFORMCALCULATEDPARAM");
                newNode.setAttribute("FIELDNAME", ((Element)node1).getAttribute("FIELDNAME"));
                newNode.setAttribute("VALUE", fieldvalue);
                newNode.setAttribute("TYPE", ((Element)node1).getAttribute("TYPE"));
                element2.appendChild(newNode);
                }
            }

            // Each dataset-like element in the module contributes one OZFORMSET. The sets are
            // grouped by tag in the order of these calls and kept in document order within each
            // tag, and they are later appended under the OZODIITEM.
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZQUERY")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZDATASET")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZUDSET")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZXMLSET")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZCSVSET")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZDTDSET")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZSHADOWDATASET")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZPIVOTINGSET")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZMSISET")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZSAPSET")), vecFormSets);
            collectFormSets(doc, (((Element)node).getElementsByTagName("OZPARAMETERSET")), vecFormSets);

            // For this flag and IGNORENULLDATA below, only the text false, in any case, changes
            // the value. An absent attribute reads as an empty string and keeps the RTValue's
            // value, so across several modules a flag once turned off stays off.
            String scriptBCE = ((Element)node).getAttribute("SCRIPTBCE");
            if( (scriptBCE != null) && ( scriptBCE.equalsIgnoreCase("false") ) ) {
            	returnValue.is_script_bce = false;
            }

            String ignorenulldata = ((Element)node).getAttribute("IGNORENULLDATA");
            if( (ignorenulldata != null) && ( ignorenulldata.equalsIgnoreCase("false") ) ) {
            	returnValue.ignoreNullData = false;
            }

            // PARAMETERFLAG is taken whenever it is non-empty, so a later module overrides the
            // value from an earlier one.
            ignorenulldata = ((Element)node).getAttribute("PARAMETERFLAG");
            if( (ignorenulldata != null) && ( ignorenulldata.length() > 0 ) ) {
            	returnValue.pramFlag = ignorenulldata;
            }


            // The module leaves the report document and a copy goes into doc2. A node cannot be
            // appended into another document directly, so copyAttributes and copyChildren rebuild
            // it with doc2 as the owner.
            vecRemove.addElement(node);

            Element node1 = doc2.createElement("OZDATAMODULE");
            node.getAttributes();
            copyAttributes(node1, node);
            copyChildren( node1, node);
            // A document can hold only one root element, so a second top-level OZDATAMODULE makes
            // this call throw a DOMException, and convertFile then reports the file as failed.
            doc2.appendChild(node1);
          }

        else if (node.getNodeName().equalsIgnoreCase("BASICLABEL")) {
        	// The label is recorded before it is converted. BASICLABEL and DEFAULTLABEL have no
        	// branch in adjustMargins, so their own margins stay as they are while their values
        	// serve later labels as fallbacks.
        	basicLabel = (Element) node;
        	convertElement((Element)node, odiName);
        }
        else if (node.getNodeName().equalsIgnoreCase("DEFAULTLABEL")) {
        	defaultLabel = (Element) node;
        	convertElement((Element)node, odiName);
        }
        else {
            convertElement((Element)node, odiName);
        }
    }

        for (int x = 0; x < vecRemove.size(); ++x) {
            element.removeChild((Node)vecRemove.elementAt(x));
        }

        // The module flags are written back onto the report root, because the modules themselves
        // have been removed from it.
        element.setAttribute("SCRIPTBCE", String.valueOf(returnValue.is_script_bce));
        element.setAttribute("IGNORENULLDATA", String.valueOf(returnValue.ignoreNullData));
        element.setAttribute("PARAMETERFLAG", returnValue.pramFlag);

        // A single OZODILIST with one OZODIITEM links the report to its .odi file. NAME is
        // odiName, CATEGORY is the relative folder from the directory walk, ODINAME is the base
        // name, and GROUP is empty.
        Element element1 = doc.createElement("OZODILIST");
        Element odi = doc.createElement("OZODIITEM");
        odi.setAttribute("NAME", odiName);
        odi.setAttribute("GROUP", "");
        odi.setAttribute("CATEGORY", category);
        odi.setAttribute("ODINAME", odiBaseName);
        element.appendChild(element1);
        element1.appendChild(odi);

        for (int x = 0; x < vecFormSets.size(); ++x) {
            odi.appendChild((Node)vecFormSets.elementAt(x));
        }

        // Appended even when no parameters were found, so the root always ends with an
        // OZFORMPARAMS element, which may be empty.
        element.appendChild(element2);
        ((XmlDocument)doc).write(dest, "UTF-8");
        // Both writers are flushed but not closed; convertFile and convertWithOdi close them.
        dest.flush();
        ((XmlDocument)doc2).write(odiDest, "UTF-8");
        odiDest.flush();
        return returnValue;

    }




    /**
     * Adds one OZFORMSET per listed element, copying NAME and MASTERSET and marking it USED with
     * MAXROW 0; a missing attribute copies as an empty string. It fills and returns the vector it
     * is given, so the caller can ignore the return value.
     */
    private static final Vector collectFormSets(Document doc, NodeList list, Vector vecFormSets) {
        for (int index = 0; index < list.getLength(); ++index) {
            Node formElem = list.item(index);
            Element element1 = doc.createElement("OZFORMSET");
            element1.setAttribute("NAME", ((Element)formElem).getAttribute("NAME"));
            element1.setAttribute("MASTERSET", ((Element)formElem).getAttribute("MASTERSET"));
            element1.setAttribute("USED", "true");
            element1.setAttribute("MAXROW", "0");
            vecFormSets.addElement(element1);
        }
        return vecFormSets;
    }



	/**
	 * Converts one element and then, recursively, its children. The order of steps matters. Chart
	 * state is recorded first so the chart's labels can see it. adjustMargins runs before
	 * adjustChartLabels, so margins are computed from the label's original HALIGN and VALIGN
	 * before those are reset. adjustChartLabels runs on a chart before its children are visited,
	 * so the label copy it appends is converted in the same pass.
	 */
	private static void convertElement(Element node, String odiName) {

		 if (node.getNodeName().equalsIgnoreCase("OZCHART")) {
			 chartElement = node;

			 String chartStyle = chartElement.getAttribute(_STYLE);
			 int iStyle = 0;
			 try{
				 // A missing or non-numeric STYLE leaves 0. getChartDirection treats 0 as vertical
				 // (1), and is2Type returns false for it.
				 iStyle = Integer.parseInt(chartStyle);
			 } catch (Throwable th){}
			 chartStyleDirection = getChartDirection(iStyle);
			 is2TypeChart = is2Type(iStyle);
		 	}else if (node.getNodeName().equalsIgnoreCase("OZCROSSTAB2")) {
		 		// OZCROSSTAB2 elements are only marked with CONVERTED=TRUE; their children still
		 		// go through the normal recursion below.
		 		node.setAttribute("CONVERTED", "TRUE");
		 	}



		 setOdiNameByDataSource(node, odiName);

		 applyDefaultBorders(node);


		 adjustMargins(node);
		 convertScriptCode(node, odiName);

		 adjustChartLabels(node);

		 setOdiNameByDataType(node, odiName);

		 setImageDpi(node);

		 NodeList nodeList = node.getChildNodes();
		 // Elements without children stop here; the text and entity handling below applies only to
		 // elements that have children.
		 if(nodeList==null || nodeList.getLength()<1) return;


		 Vector vecRemove = new Vector();

		 int x;
		 Node lastTextNode = null;
		 // entity text seen before any text node, prepended to the next one
		 String encodedString = null;
		 // Text and entity-reference children are merged. Whitespace-only text is dropped, and
		 // text ending in a newline, a tab and two spaces loses those four characters. Each entity
		 // reference is replaced by its decoded character, appended to the last kept text node.
		 // Example: the children "a ", &amp; and " b" end up as the text nodes "a &" and " b".
		 for(x = 0; x < nodeList.getLength(); ++x) {
			 Node node1 = nodeList.item(x);


			 switch(node1.getNodeType()) {
			 case Node.TEXT_NODE:
				 {
					 if(node1.getNodeValue().trim().length()<1){
						 vecRemove.addElement(node1);
					 }else{
						 // The length check keeps the four-character substring within range.
						 if( node1.getNodeValue().length() > 3 && 	( node1.getNodeValue().substring(node1.getNodeValue().length()-4, node1.getNodeValue().length()).equalsIgnoreCase("\n\t  ")  )	 ){
							 if(encodedString == null)
								 node1.setNodeValue(node1.getNodeValue().substring(0,node1.getNodeValue().length()-4));
							 else{
								 node1.setNodeValue(encodedString+node1.getNodeValue().substring(0,node1.getNodeValue().length()-4));
								 encodedString = null;
							 }
						 }else{
							 if(encodedString != null){
								 node1.setNodeValue(encodedString+node1.getNodeValue());
								 encodedString = null;
							 }
						 }
						 // lastTextNode survives across element children, so an entity that
						 // follows an element is appended to the text before that element. For
						 // example, text x, element B and then &amp; give x& followed by B.
						 lastTextNode = node1;
					 }

				 }
				 break;
			 case Node.ELEMENT_NODE:
				 convertElement((Element)node1, odiName);
				 break;

			 case Node.ENTITY_REFERENCE_NODE:
				 {
					 // The entity node itself is always removed and only its decoded character is
					 // kept. decodeEntity returns an empty string for any name other than lt, gt
					 // and amp, so such references disappear.
					 vecRemove.addElement(node1);
					 if(lastTextNode == null){
						 if(encodedString == null)encodedString="";
						 encodedString = encodedString+decodeEntity(node1.getNodeName().trim());
					 }else{
						 lastTextNode.setNodeValue(lastTextNode.getNodeValue()+decodeEntity(node1.getNodeName().trim()));
						 encodedString = null;
					 }
				 }
				 break;

			 default: ;
			 }

		 }


		 for(int y = 0; y < vecRemove.size(); ++y){
			 node.removeChild((Node)vecRemove.elementAt(y));
		 }

		 // Entity text that never met a text node is kept by appending a new text node at the end
		 // of the element.
		 if(encodedString != null){
			 node.appendChild(node.getOwnerDocument().createTextNode(encodedString));
		 }

		 return;


}





	// Thins a border by one unit; a zero border stays, a border that would vanish becomes the default hairline.
	private static boolean decrementThickness( Element lineElement, String thicknessAttributeName ) {
		// A missing attribute is an empty string, which fails to parse, so the method returns
		// false without writing anything, and each caller decides whether to add a default.
		// Examples: 3 gives 2.0; 1 gives 0.0, which is replaced by 0.125; 0.5 gives -0.5, which
		// also becomes 0.125.
		try{
			String oldValue = lineElement.getAttribute(thicknessAttributeName);
			final float OZR_DEFAULT_THICKNESS = 0.125f;
			float thickness = Float.parseFloat(oldValue);
			if(thickness == 0.0f){
				return true;
			}
			thickness -= 1.0f;
			if( thickness <= 0.0f) {
				thickness = OZR_DEFAULT_THICKNESS;
			}

			lineElement.setAttribute(thicknessAttributeName, String.valueOf(thickness));

		} catch ( Throwable th ) {
			return false;
		}
		return true;
	}



    /**
     * Returns the attributes as an array ordered by name, using a selection sort with
     * String.compareTo. The comparison is case-sensitive and puts uppercase before lowercase; for
     * example, TYPE, NAME, A become A, NAME, TYPE. A null map gives an empty array. wrapDataFields
     * uses this so rebuilt DATAFIELD elements receive their attributes in a fixed order.
     */
    private static Attr[] sortAttributes(NamedNodeMap nnm) {
        Attr[] ret;
        int nnmlen;
        int len;
        int i;
        int j;

        nnmlen = 0;
        if (nnm != null) {
            nnmlen = nnm.getLength();
        }

        ret = new Attr[nnmlen];

        for (i = 0; i < nnmlen; i++) {
            ret[i] = (Attr) nnm.item(i);
        }

        len = ret.length;
        for (i = 0; i < len - 1; i++) {
            String minName = ret[i].getNodeName();
            j = i;
            for (int k = i + 1; k < len; k++) {
                String s2 = ret[k].getNodeName();
                if (s2.compareTo(minName) < 0) {
                    minName = s2;
                    j = k;
                }
            }
            if (j != i) {
                Attr temp = ret[i];
                ret[i] = ret[j];
                ret[j] = temp;
            }
        }

        return ret;
    }

	private static boolean writeReportHeader(OutputStream output) throws Exception {
        OZCommonFileHeader header = new OZCommonFileHeader("OZR");
        header.SetVersion(new VERSION_INFO(3, 0, 0, 1));
        header.SetDescriptionText("OZ Report File");
        return header.WriteHeader(output);
    }

    /**
     * Writes the same header format for the .odi file, with type ODI; convertWithOdi turns a false
     * result into an exception.
     */
    private static boolean writeOdiHeader(OutputStream output) throws Exception {
        OZCommonFileHeader header = new OZCommonFileHeader("ODI");
        header.SetVersion(new VERSION_INFO(3, 0, 0, 1));
        header.SetDescriptionText("OZ Data Info File");
        return header.WriteHeader(output);
    }

	/**
	 * Applies chart-specific attribute changes, chosen by tag code. An OZCHART gets
	 * showYRightLabel=false when showYLabel is false, and a copy of its first CHARTLABEL of type 7
	 * relabelled as type 12. It also gets GAUGE_DATA_LABEL_POS=2 in every case. A CHARTLABEL has
	 * HALIGN and VALIGN reset according to its CHARTLABELTYPE. Other tags are untouched.
	 */
	private static void adjustChartLabels(Element node) {
		int tagcode = getTagCode(node.getNodeName());
		switch (tagcode) {
			case CHART:
				{
					String str = node.getAttribute(_showYLabel);
					// Only the text false, ignoring case, adds showYRightLabel; true or an absent
					// value leaves it unset.
					if (str != null && str.length() > 0) {
						if (str.equalsIgnoreCase("false")) {
							node.setAttribute("showYRightLabel", String.valueOf(false));
						}
					}

					// duplicate the first Y label as a second-axis label
					NodeList nodeLabel = node.getElementsByTagName("CHARTLABEL");
					int i = 0;
					// Labels with no type, or a type other than exactly 7, are skipped. The loop
					// stops after the first copy, so at most one label is added per chart. The
					// search covers all descendants, but the copy is appended directly under the
					// chart and made from the still-unconverted original.
					for (; i < nodeLabel.getLength(); i++) {
						Element elem = (Element)nodeLabel.item(i);
						str = elem.getAttribute("CHARTLABELTYPE");
						if ( str == null || str.length() <= 0 )continue;
						if ( str.equals("7")==false)continue;

						Element l = node.getOwnerDocument().createElement("CHARTLABEL");
						copyAttributes(l,elem);
						copyChildren(l,elem);
						// 7 and 12 are the values of the Y_LABEL and Y_LABEL2 constants above.
						l.setAttribute("CHARTLABELTYPE","12");
						node.appendChild(l);
						break;
					}
					node.setAttribute("GAUGE_DATA_LABEL_POS", "2");
				}
				break;
			case CHARTLABEL:
				try {
					// A missing or non-numeric CHARTLABELTYPE makes parseInt throw; the stack
					// trace is printed and the label keeps its alignment.
					String str = node.getAttribute("CHARTLABELTYPE");
				int at = Integer.parseInt(str);
					// Types 0, 1, 3, 5 and 11 get both alignments set to 0. Type 6 gets VALIGN 1,
					// type 8 gets HALIGN 1 and VALIGN 0, and other types keep their values.
					switch (at) {
						case 0:
						case 1:
						case 3:
						case 5:
						case 11:
							node.setAttribute("VALIGN", String.valueOf(0));
							node.setAttribute("HALIGN", String.valueOf(0));
							break;
						case 6:
							node.setAttribute("VALIGN", String.valueOf(1));
							break;
						case 8:
							node.setAttribute("HALIGN", String.valueOf(1));
							node.setAttribute("VALIGN", String.valueOf(0));
							break;
					default: break;
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
				break;
			default: break;
		}
	}

	/**
	 * Converts SCRIPTCODE and then SCRIPTCODE_LINK through convertScript. SCRIPTCODE_LINK is
	 * examined only when SCRIPTCODE is non-empty, because an empty SCRIPTCODE returns before
	 * reaching it.
	 */
	private static void convertScriptCode(Element node, String odiName) {
		String scriptCode = node.getAttribute(_SCRIPTCODE);
		if ((scriptCode == null) || (scriptCode.length() < 1) || scriptCode.equals(null)) return;
		scriptCode = convertScript(scriptCode, odiName);
		node.setAttribute(_SCRIPTCODE, scriptCode);

		String scriptCodeLink = node.getAttribute("SCRIPTCODE_LINK");
		if ((scriptCodeLink == null) || (scriptCodeLink.length() < 1) || scriptCodeLink.equals(null)) return;
		scriptCodeLink = convertScript(scriptCodeLink, odiName);
		node.setAttribute("SCRIPTCODE_LINK", scriptCodeLink);
	}


	/**
	 * Decodes stored line breaks, runs the converter with the .odi name, and re-encodes escapes so
	 * the text can be stored in the attribute. If the converter throws, its stack trace is printed
	 * and the decoded but unconverted script is re-encoded and returned.
	 */
	private static String convertScript(String scriptCode, String odiName) {

		String tmp = ScriptCompiler.decodeLineBreaks(scriptCode);
		try {
			tmp = ScriptConverter.convertScript(tmp, odiName);
		}catch( Exception ex) {
			ex.printStackTrace();
		}
		return ScriptCompiler.encodeEscapes(tmp);

	}

	/**
	 * Replaces every element child of a shadow dataset that is not DATAFIELD or CALCULATEFIELD
	 * with a DATAFIELD carrying the same attributes in sorted order; the original's own children
	 * are dropped. The replacement is appended at the end, and i steps back because the removal
	 * shifts the live list. Example: [X, DATAFIELD D, Y] becomes [D, DATAFIELD(X), DATAFIELD(Y)].
	 * The appended elements are met again but skipped as DATAFIELD.
	 */
	private static void wrapDataFields(Element element, Document doc) {
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && !nl.item(i).getNodeName().equalsIgnoreCase("DATAFIELD") && !nl.item(i).getNodeName().equalsIgnoreCase("CALCULATEFIELD")) {
                Attr[] attrs = sortAttributes(nl.item(i).getAttributes());
                Element attr2 = doc.createElement("DATAFIELD");
                for (int j = 0; j < attrs.length; ++j){
                    attr2.setAttribute(attrs[j].getName(), attrs[j].getValue());
                }
                element.removeChild(nl.item(i));
                element.appendChild(attr2);
                i--;
            }
        }
    }

	/**
	 * Maps the names lt, gt and amp, in any case, to their characters; every other entity name
	 * gives an empty string.
	 */
	private static String decodeEntity(String entity) {
		if (entity.equalsIgnoreCase("lt")) {
			return "<";
		}else if (entity.equalsIgnoreCase("gt")) {
			return ">";
		}else if (entity.equalsIgnoreCase("amp")) {
			return "&";
		}

		return "";
	}


	/**
	 * Deep-copies oldNode's children into newNode, which may belong to another document, creating
	 * each copy through newNode's owner document and recursing into it. Elements, CDATA sections
	 * and comments are copied. Whitespace-only text is dropped, and text ending in a newline and a
	 * tab loses those two characters. lt, gt and amp references are merged into neighbouring
	 * copied text. Document, doctype, notation, processing-instruction and entity nodes are not
	 * copied.
	 */
	private static void copyChildren( Node newNode, Node oldNode ) {
		NodeList list = oldNode.getChildNodes();
		if(list==null) return;
		int i;
		Node recursiveNewElement = null;
		Node node;


		Node lastTextNode = null;
		String encodedString = null;


		for(i = 0; i < list.getLength(); i++) {
			node = list.item(i);
			recursiveNewElement = null;
			switch( node.getNodeType() ) {
				case Node.CDATA_SECTION_NODE:
					recursiveNewElement = newNode.getOwnerDocument().createCDATASection( node.getNodeName() );
					recursiveNewElement.setNodeValue( node.getNodeValue() );
					break;
				case Node.TEXT_NODE: {
					String nodeValue = node.getNodeValue();
					if( nodeValue.trim().length()<1) {
						break;
					}
					// The text node is created with the node name as placeholder content;
					// setNodeValue below replaces it with the processed text.
					recursiveNewElement = newNode.getOwnerDocument().createTextNode( node.getNodeName() );

					if ( nodeValue.length() > 1 &&
					( nodeValue.substring(nodeValue.length()-2, nodeValue.length()).equalsIgnoreCase("\n\t")  )    ) {

						if(encodedString == null)
							nodeValue = nodeValue.substring(0,nodeValue.length()-2);
						else{
							nodeValue = encodedString+nodeValue.substring(0,nodeValue.length()-2);
							encodedString = null;
						}
					}else{
						if(encodedString != null){
							nodeValue = encodedString+nodeValue;
							encodedString = null;
						}
					}
					recursiveNewElement.setNodeValue(nodeValue);
					// lastTextNode points at the copy, so later entity characters are appended to
					// the text in the new document.
					lastTextNode = recursiveNewElement;

					break;
				}
				case Node.ENTITY_REFERENCE_NODE:
					recursiveNewElement = null;

					if(lastTextNode == null){
						if(encodedString == null)encodedString="";
						encodedString = encodedString+decodeEntity(node.getNodeName().trim());
					}else{
						lastTextNode.setNodeValue(lastTextNode.getNodeValue()+decodeEntity(node.getNodeName().trim()));
						encodedString = null;
					}

					break;

				case Node.ELEMENT_NODE:
					recursiveNewElement = newNode.getOwnerDocument().createElement( node.getNodeName() );

					copyAttributes((Element)recursiveNewElement , node);
					// An element's node value is null, and under DOM rules setting a null-defined
					// node value has no effect; the element's content comes from the recursive
					// copyChildren call.
					recursiveNewElement.setNodeValue( node.getNodeValue() );

					break;
				case  Node.ATTRIBUTE_NODE:
					recursiveNewElement = newNode.getOwnerDocument().createAttribute( node.getNodeName() );
					recursiveNewElement.setNodeValue( node.getNodeValue() );
					break;
				case Node.COMMENT_NODE:
					recursiveNewElement = newNode.getOwnerDocument().createComment( node.getNodeName() );
					recursiveNewElement.setNodeValue( node.getNodeValue() );
					break;

				case Node.DOCUMENT_FRAGMENT_NODE:
				case  Node.DOCUMENT_NODE:
				case  Node.DOCUMENT_TYPE_NODE:
				case Node.NOTATION_NODE:
				case Node.PROCESSING_INSTRUCTION_NODE:
				case Node.ENTITY_NODE:
					recursiveNewElement = null;
					break;

				default:
					break;

			}
			// Each copied node is appended before its own children are copied into it. For text,
			// CDATA and comment copies, the recursion finds no children.
			if(recursiveNewElement!=null){
				 newNode.appendChild( recursiveNewElement );
				 copyChildren(recursiveNewElement ,node);
			}
		}


	}

/**
 * Copies each attribute as a new Attr owned by newElement's document; setAttributeNode replaces
 * any existing attribute of the same name. Non-element nodes have a null attribute map, so nothing
 * is copied for them.
 */
private static void copyAttributes( Element newElement , Node oldElement ) {

	NamedNodeMap attrs = oldElement.getAttributes();
	if(attrs==null)return;

    for (int i = 0; i < attrs.getLength(); i++ ) {
        Attr attr = (Attr) attrs.item(i);
        String name = attr.getNodeName();
        Attr attr2 = newElement.getOwnerDocument().createAttribute(name);
        attr2.setNodeValue( attr.getNodeValue() );
        newElement.setAttributeNode( attr2 );
    }


	return;
}

// 1 = vertical value axis, -1 = horizontal value axis, 0 = neither
private static int getChartDirection( int chartstyle ) {
	// The checks run in order and the first match wins, so moving one changes results. Examples:
	// 102 is a bubble and gives 0. 91 is R3D and gives 1. 509 ends in 9 above 500 and gives -1.
	// 201 falls through to isHorizontal and gives -1. 303 ends in 3 above 300 and gives 0. 41
	// reaches the final range check and, ending in 1, gives 1.
	if(isBubble(chartstyle) == true) {
		return 0;
	}

	if(isR3D(chartstyle) == true) {
		return 1;
	}

	// Codes below 100 ending in 9, such as CUSTOM_STYLE, CUSTOM_STYLE_AC and CUSTOM_STYLE_PE,
	// count as vertical.
	if ( chartstyle < 100 && (( chartstyle % 10) == 9) ) {
		return 1;
	}

	// The custom styles 509, 519 and 529 count as horizontal.
	if( ( chartstyle > 500 ) && ( (chartstyle % 10) == 9)) {
		return -1;
	}

	if(	(chartstyle == 8)) {
		return 1;
	}

	if( (chartstyle == 508 )) {
		return -1;
	}

	if (( chartstyle == 40 ) || (chartstyle == 440)) {
		return 1;
	}

	// Below 100, codes ending in 0, 5 or 2 give 1, e.g. 10 LINE_STYLE_AC, 25 LINE_STYLE_PE_NOPOINT
	// and 2 SCATTER_STYLE.
	if( (chartstyle < 100) &&
		(      ((chartstyle % 10) == 0) ||
		((chartstyle % 10) == 5) ||
		((chartstyle % 10) == 2)
		)) {
		return 1;
	}

	// From 500 up, the same last digits give -1, e.g. 502 HSCATTER_STYLE and 525
	// HLINE_STYLE_PE_NOPOINT.
	if( (chartstyle >= 500 ) &&
		(
		((chartstyle % 10) == 0)
		||  ((chartstyle % 10) == 5)
		||  ((chartstyle % 10) == 2)
		) ) {
		return -1;
	}

	// 603 GAUGE_STYLE ends in 3 and gives 0; the next check would give the same result for any
	// code above 300 ending in 3.
	if( ( chartstyle > 600 ) &&
	( (chartstyle % 10) == 3)){
		return 0;
	}

	if( ( (chartstyle < 100) || (chartstyle > 300) ) && ((chartstyle % 10) == 3) ){
		return 0;
	}

	// Radiant codes below 100 ending in 6 or 7, e.g. 6, 17 and 27, give 0.
	if ( (chartstyle < 100) &&
	(( (chartstyle % 10) == 6) || ( (chartstyle % 10) == 7)) ) {
		return 0;
	}

	// Area codes below 100 such as 4, 14, 44 and 64, together with 444, give 1.
	if ( chartstyle == 444 || ( chartstyle < 100 && (chartstyle % 10) == 4 && is3D(chartstyle) ) ) {
		return 1;
	}

	if ( chartstyle < 100 && (chartstyle % 10) == 4 ) {
		return 1;
	}

	// Above 500, codes ending in 4, such as 504 and 554, give -1.
	if ((chartstyle > 500) &&
		( (chartstyle % 10) == 4) ) {

		if( is3D(chartstyle) ) {
			return -1;
		} else {
			return -1;
		}
	}
	// Only codes from 200 to 300 can return true here; 201 and 203 give -1.
	if( isHorizontal(chartstyle) ) {
		return -1;
	}

	// Remaining codes up to 200 give 1 when they end in 1, like 41 BAR_STYLE_3D_X, and 0
	// otherwise.
	if( chartstyle <= 200 ) {
		if( chartstyle % 10 == 1 ) {
			return 1;
		} else {
			return 0;
		}
	}

	// Anything else, such as 202 VCYLINDER_STYLE or 471 BAR_STYLE_3D_Z2, counts as vertical.
	return 1;
}

/**
 * Applies decrementThickness to border attributes chosen by tag code. Labels and shapes in the
 * first group have their four DRAW sides thinned, and a missing or non-numeric side stays as it
 * is. Lines, rectangles, circles and arrows thin THICKNESS. Charts and chart labels thin their
 * four sides, and charts also thin LegendRect_thick. Tags that are not listed are untouched.
 */
private static void applyDefaultBorders( Element elem ) {

	 int tagCode = getTagCode(elem.getNodeName());

	 switch (tagCode) {
		 case FORMATLABEL:
		 case OZGANTTLABEL:
		 case GTPLANLABEL:
		 case GTRESULTLABEL:
		 case OZTABLELABEL:
		 case DATALABEL:
		 case PARAMLABEL:
		 case SYSTEMLABEL:
		 case DEFAULTLABEL:
		 case BASICLABEL:
		 case LABEL:
		 case OZGROUPLABEL2:
		 case OZGTBAR:
		 case ONESHAPE:
		 case CTTITLESHAPE:
		 case CTVALUESHAPE:
		 case CTVALUETITLESHAPE:
		 case CTMAINTITLESHAPE:
		 case OZGROUPVALUESHAPE:
		 case OZGROUPLABEL:
		 case OZGTBARTITLE:
		 case EXPLABEL:
		 case OZNOTE:
		 case BARCODE:{
			 decrementThickness(elem, _DRAWTOP);
			 decrementThickness(elem, _DRAWBOTTOM);
			 decrementThickness(elem, _DRAWLEFT);
			 decrementThickness(elem, _DRAWRIGHT);
			 break;
		}

		 case LINE:
		case RECT:
		case CIRCLE:
		case ARROW:
		 {
			 // Here a missing or unparsable THICKNESS is set to 0.125 instead of being left
			 // absent.
			 if(decrementThickness(elem, _THICKNESS ) == false) {
					 elem.setAttribute(_THICKNESS, String.valueOf(0.125f) );

			 }
			 break;
		 }

		 case CHART: {
			  // Each side that cannot be parsed is written as 0.125, so after conversion a chart
			  // has all four sides and the legend frame set. A value of 3 becomes 2.0.
			  if (decrementThickness(elem, _DRAWTOP) == false) {
				elem.setAttribute( _DRAWTOP, String.valueOf(0.125F) );
			  }
			  if (decrementThickness(elem, _DRAWBOTTOM) == false) {
				  elem.setAttribute( _DRAWBOTTOM, String.valueOf(0.125F) );
			  }
			  if (decrementThickness(elem, _DRAWLEFT) == false) {
				  elem.setAttribute( _DRAWLEFT, String.valueOf(0.125F) );
			  }
			  if (decrementThickness(elem, _DRAWRIGHT) == false) {
				  elem.setAttribute( _DRAWRIGHT, String.valueOf(0.125F) );
			  }
			  if (decrementThickness(elem, "LegendRect_thick") == false) {
				  elem.setAttribute( "LegendRect_thick", String.valueOf(0.125F) );
			  }

			  break;
		 }
		 case CHARTLABEL: {
			  if (decrementThickness(elem, _DRAWTOP) == false) {
				elem.setAttribute( _DRAWTOP, String.valueOf(0.125F) );
			  }
			  if (decrementThickness(elem, _DRAWBOTTOM) == false) {
				  elem.setAttribute( _DRAWBOTTOM, String.valueOf(0.125F) );
			  }
			  if (decrementThickness(elem, _DRAWLEFT) == false) {
				  elem.setAttribute( _DRAWLEFT, String.valueOf(0.125F) );
			  }
			  if (decrementThickness(elem, _DRAWRIGHT) == false) {
				  elem.setAttribute( _DRAWRIGHT, String.valueOf(0.125F) );
			  }
			  break;
		 }
	 }
 }

 /**
  * Sets IMG_DPI to 96 on the listed label and shape tags, replacing any existing value; other tags
  * are untouched.
  */
 private static void setImageDpi( Element elem ) {

	 int tagCode = getTagCode(elem.getNodeName());

	 switch (tagCode) {
		case OZTABLELABEL:
		case DATALABEL:
		case PARAMLABEL:
		case SYSTEMLABEL:
		case LABEL:
		case OZGROUPLABEL2:
		case OZGTBAR:
		case ONESHAPE:
		case CTTITLESHAPE:
		case CTVALUESHAPE:
		case CTVALUETITLESHAPE:
		case CTMAINTITLESHAPE:
		case OZGROUPVALUESHAPE:
		case OZGROUPLABEL:
		case OZGTBARTITLE:
		case OZGANTTLABEL:
		case GTPLANLABEL:
		case GTRESULTLABEL:
		case FORMATLABEL:
		case EXPLABEL: {
			elem.setAttribute( "IMG_DPI", "96" );
			break;
		}
	 }
 }


/**
 * Pads text margins on labels and chart labels, which share one body: the label cases set
 * ignoreParent to false and fall through into CHARTLABEL. Adding a break after them would skip
 * their padding. Each margin is read, parsed with 0 for missing or bad text, increased and written
 * back onto the element, so an inherited margin becomes explicit. For example, LEFTMARGIN 3
 * becomes 5.0, and no value anywhere becomes 2.0.
 */
private static void adjustMargins( Element elem ) {

	 int tagCode = getTagCode(elem.getNodeName());

	 // labels fall back to DEFAULTLABEL/BASICLABEL values; chart labels do not
	 boolean ignoreParent = true;
	 switch (tagCode) {
		case OZTABLELABEL:
		case DATALABEL:
		case SYSTEMLABEL:
		case PARAMLABEL:
		case LABEL:
		case OZGROUPLABEL2:
		case OZGTBAR:
		case ONESHAPE:
		case CTTITLESHAPE:
		case CTVALUESHAPE:
		case CTVALUETITLESHAPE:
		case CTMAINTITLESHAPE:
		case OZGROUPVALUESHAPE:
		case OZGROUPLABEL:
		case OZGTBARTITLE:
		case OZGANTTLABEL:
		case GTPLANLABEL:
		case GTRESULTLABEL:
		case FORMATLABEL:
		case EXPLABEL:
		case OZNOTE: {
			ignoreParent = false;

		}
		case CHARTLABEL: {
			try {

				String strStretch = elem.getAttribute(_STRETCH);
				if((ignoreParent == false) && ( strStretch == null || strStretch.length() < 1)) {
					strStretch = findInheritedAttribute(_STRETCH);
				}

				// A STRETCH value other than 2 or 4 pads all four sides by 2. An empty STRETCH, or
				// 2 or 4, goes to the alignment-based rules below.
				if( ( strStretch != null && strStretch.length() >=1 &&
					  (!strStretch.equalsIgnoreCase("2") && !strStretch.equalsIgnoreCase("4") ) ) )
				{
					String strLEFTMARGIN;
					float ftLEFTMARGIN = 0;
					strLEFTMARGIN = elem.getAttribute(_LEFTMARGIN);
					if((ignoreParent == false) && ( strLEFTMARGIN == null || strLEFTMARGIN.length() < 1)) {
							strLEFTMARGIN = findInheritedAttribute(_LEFTMARGIN);
					}
					try{
						ftLEFTMARGIN = Float.parseFloat(strLEFTMARGIN);
					} catch(Throwable th){}
					elem.setAttribute(_LEFTMARGIN, String.valueOf(ftLEFTMARGIN + 2));


					String strRIGHTMARGIN;
					float ftRIGHTMARGIN = 0;
					strRIGHTMARGIN = elem.getAttribute(_RIGHTMARGIN);
					if((ignoreParent == false) && ( strRIGHTMARGIN == null || strRIGHTMARGIN.length() < 1)) {
							strRIGHTMARGIN = findInheritedAttribute(_RIGHTMARGIN);
					}
					try{
						ftRIGHTMARGIN = Float.parseFloat(strRIGHTMARGIN);
					} catch(Throwable th){}
					elem.setAttribute(_RIGHTMARGIN, String.valueOf(ftRIGHTMARGIN + 2));


					String strTOPMARGIN;
					float ftTOPMARGIN = 0;
					strTOPMARGIN = elem.getAttribute(_TOPMARGIN);
					if((ignoreParent == false) && ( strTOPMARGIN == null || strTOPMARGIN.length() < 1)) {
							strTOPMARGIN = findInheritedAttribute(_TOPMARGIN);
					}

					try{
						ftTOPMARGIN = Float.parseFloat(strTOPMARGIN);
					} catch(Throwable th){}
					elem.setAttribute(_TOPMARGIN, String.valueOf(ftTOPMARGIN + 2));

					String strBOTTOMMARGIN;
					float ftBOTTOMMARGIN = 0;
					strBOTTOMMARGIN = elem.getAttribute(_BOTTOMMARGIN);
					if((ignoreParent == false) && ( strBOTTOMMARGIN == null || strBOTTOMMARGIN.length() < 1)) {
							strBOTTOMMARGIN = findInheritedAttribute(_BOTTOMMARGIN);
					}
					try{
						ftBOTTOMMARGIN = Float.parseFloat(strBOTTOMMARGIN);
					} catch(Throwable th){}
					elem.setAttribute(_BOTTOMMARGIN, String.valueOf(ftBOTTOMMARGIN + 2));


				} else {

					// isBarChart can only become true for a CHARTLABEL after an OZCHART has been
					// met. On a vertical chart the bar-axis label type is 6, or 10 for the 401–499
					// styles; on a horizontal chart it is 7 or 12. A chart with direction 0 marks
					// no label. A non-numeric type prints a stack trace and leaves the flag false.
					boolean isBarChart = false;
					if (ignoreParent && chartElement != null) {
						if (chartStyleDirection > 0) {
							try {
								String chartLabelType = elem.getAttribute("CHARTLABELTYPE");
								if ((is2TypeChart == false) && (Integer.parseInt(chartLabelType) == 6)) {
									isBarChart = true;
								} else if ((is2TypeChart == true) && (Integer.parseInt(chartLabelType) == 10)) {
									isBarChart = true;
								}
							} catch (Throwable th) {
								th.printStackTrace();
							}
						} else if (chartStyleDirection < 0) {
							try {
								String chartLabelType = elem.getAttribute("CHARTLABELTYPE");
								if ((Integer.parseInt(chartLabelType) == 7) || (Integer.parseInt(chartLabelType) == 12)) {
									isBarChart = true;
								}
							} catch (Throwable th) {
								th.printStackTrace();
							}
						}
					}


					// A bar-axis label pads only the side named by HALIGN: 1 adds 2 to LEFTMARGIN,
					// 2 adds 2 to RIGHTMARGIN, and 0 or empty adds nothing.
					if (isBarChart) {

						String strChartAlign = elem.getAttribute(_HALIGN);
						if ((ignoreParent == false) && ((strChartAlign == null) || (strChartAlign.length() < 1))) {
							strChartAlign = findInheritedAttribute(_HALIGN);
						}

						if ((strChartAlign != null) && (strChartAlign.length() >= 1) && !strChartAlign.equalsIgnoreCase("0")) {

							if (strChartAlign.equalsIgnoreCase("1")) {

								String strLEFTMARGIN;
								float ftLEFTMARGIN = 0;
								strLEFTMARGIN = elem.getAttribute(_LEFTMARGIN);
								if((ignoreParent == false) && ( strLEFTMARGIN == null || strLEFTMARGIN.length() < 1)) {
										strLEFTMARGIN = findInheritedAttribute(_LEFTMARGIN);
								}
								try{
									ftLEFTMARGIN = Float.parseFloat(strLEFTMARGIN);
								} catch(Throwable th){}
								elem.setAttribute(_LEFTMARGIN, String.valueOf(ftLEFTMARGIN + 2));

							} else if (strChartAlign.equalsIgnoreCase("2")) {

								String strRIGHTMARGIN;
								float ftRIGHTMARGIN = 0;
								strRIGHTMARGIN = elem.getAttribute(_RIGHTMARGIN);
								if((ignoreParent == false) && ( strRIGHTMARGIN == null || strRIGHTMARGIN.length() < 1)) {
										strRIGHTMARGIN = findInheritedAttribute(_RIGHTMARGIN);
								}
								try{
									ftRIGHTMARGIN = Float.parseFloat(strRIGHTMARGIN);
								} catch(Throwable th){}
								elem.setAttribute(_RIGHTMARGIN, String.valueOf(ftRIGHTMARGIN + 2));

							}
						}
					} else {

						// For other labels, WORDWRAP, defaulting to false, decides the horizontal
						// padding. With wrapping on, only the HALIGN side is padded, as for bar
						// labels; with it off, both LEFTMARGIN and RIGHTMARGIN get 2.
						String strWordwrap = elem.getAttribute(_WORDWRAP);
						if((ignoreParent == false) && ( strWordwrap == null || strWordwrap.length() < 1)) {
							strWordwrap = findInheritedAttribute(_WORDWRAP);
						}

						if ((strWordwrap == null) || strWordwrap.length() < 1) {
							strWordwrap = String.valueOf(false);
						}

						if (strWordwrap.equalsIgnoreCase(String.valueOf(true))) {

							String strChartAlign = elem.getAttribute(_HALIGN);
							if ((ignoreParent == false) && ((strChartAlign == null) || (strChartAlign.length() < 1))) {
								strChartAlign = findInheritedAttribute(_HALIGN);
							}

							if ((strChartAlign != null) && (strChartAlign.length() >= 1) && !strChartAlign.equalsIgnoreCase("0")) {

								if (strChartAlign.equalsIgnoreCase("1")) {

										String strLEFTMARGIN;
										float ftLEFTMARGIN = 0;
										strLEFTMARGIN = elem.getAttribute(_LEFTMARGIN);
										if((ignoreParent == false) && ( strLEFTMARGIN == null || strLEFTMARGIN.length() < 1)) {
												strLEFTMARGIN = findInheritedAttribute(_LEFTMARGIN);
										}
										try{
											ftLEFTMARGIN = Float.parseFloat(strLEFTMARGIN);
										} catch(Throwable th){}
										elem.setAttribute(_LEFTMARGIN, String.valueOf(ftLEFTMARGIN + 2));

								} else if (strChartAlign.equalsIgnoreCase("2")) {

										String strRIGHTMARGIN;
										float ftRIGHTMARGIN = 0;
										strRIGHTMARGIN = elem.getAttribute(_RIGHTMARGIN);
										if((ignoreParent == false) && ( strRIGHTMARGIN == null || strRIGHTMARGIN.length() < 1)) {
												strRIGHTMARGIN = findInheritedAttribute(_RIGHTMARGIN);
										}
										try{
											ftRIGHTMARGIN = Float.parseFloat(strRIGHTMARGIN);
										} catch(Throwable th){}
										elem.setAttribute(_RIGHTMARGIN, String.valueOf(ftRIGHTMARGIN + 2));

								}
							}
						} else {
							String strLEFTMARGIN;
							float ftLEFTMARGIN = 0;
							strLEFTMARGIN = elem.getAttribute(_LEFTMARGIN);
							if((ignoreParent == false) && ( strLEFTMARGIN == null || strLEFTMARGIN.length() < 1)) {
									strLEFTMARGIN = findInheritedAttribute(_LEFTMARGIN);
							}
							try{
								ftLEFTMARGIN = Float.parseFloat(strLEFTMARGIN);
							} catch(Throwable th){}
							elem.setAttribute(_LEFTMARGIN, String.valueOf(ftLEFTMARGIN + 2));


							String strRIGHTMARGIN;
							float ftRIGHTMARGIN = 0;
							strRIGHTMARGIN = elem.getAttribute(_RIGHTMARGIN);
							if((ignoreParent == false) && ( strRIGHTMARGIN == null || strRIGHTMARGIN.length() < 1)) {
									strRIGHTMARGIN = findInheritedAttribute(_RIGHTMARGIN);
							}
							try{
								ftRIGHTMARGIN = Float.parseFloat(strRIGHTMARGIN);
							} catch(Throwable th){}
							elem.setAttribute(_RIGHTMARGIN, String.valueOf(ftRIGHTMARGIN + 2));
						}
					}

					// Vertical padding applies to every label on this path. VALIGN 1 adds 4 to
					// BOTTOMMARGIN, 2 adds 4 to TOPMARGIN, 0 or empty adds 2 to both, and any
					// other value adds nothing. Example: a label with no attributes and no
					// inherited values ends with all four margins at 2.0.
					String strVertAlign = elem.getAttribute(_VALIGN);
					if((ignoreParent == false) && ( strVertAlign == null || strVertAlign.length() < 1)) {
						strVertAlign = findInheritedAttribute(_VALIGN);
					}

					if( ( strVertAlign != null) && (strVertAlign.length() >= 1) && !strVertAlign.equalsIgnoreCase("0"))
					{
						if(strVertAlign.equalsIgnoreCase("1"))
						{
							String strBOTTOMMARGIN;
							float ftBOTTOMMARGIN = 0;
							strBOTTOMMARGIN = elem.getAttribute(_BOTTOMMARGIN);
							if((ignoreParent == false) && ( strBOTTOMMARGIN == null || strBOTTOMMARGIN.length() < 1)) {
									strBOTTOMMARGIN = findInheritedAttribute(_BOTTOMMARGIN);
							}
							try{
								ftBOTTOMMARGIN = Float.parseFloat(strBOTTOMMARGIN);
							} catch(Throwable th){}
							elem.setAttribute(_BOTTOMMARGIN, String.valueOf(ftBOTTOMMARGIN + 4));

						}else if(strVertAlign.equalsIgnoreCase("2")){
							String strTOPMARGIN;
							float ftTOPMARGIN = 0;
							strTOPMARGIN = elem.getAttribute(_TOPMARGIN);
							if((ignoreParent == false) && ( strTOPMARGIN == null || strTOPMARGIN.length() < 1)) {
									strTOPMARGIN = findInheritedAttribute(_TOPMARGIN);
							}
							try{
								ftTOPMARGIN = Float.parseFloat(strTOPMARGIN);
							} catch(Throwable th){}
							elem.setAttribute(_TOPMARGIN, String.valueOf(ftTOPMARGIN + 4));

						}

					} else {
						String strTOPMARGIN;
						float ftTOPMARGIN = 0;
						strTOPMARGIN = elem.getAttribute(_TOPMARGIN);
						if((ignoreParent == false) && ( strTOPMARGIN == null || strTOPMARGIN.length() < 1)) {
								strTOPMARGIN = findInheritedAttribute(_TOPMARGIN);
						}
						try{
							ftTOPMARGIN = Float.parseFloat(strTOPMARGIN);
						} catch(Throwable th){}
						elem.setAttribute(_TOPMARGIN, String.valueOf(ftTOPMARGIN + 2));


						String strBOTTOMMARGIN;
						float ftBOTTOMMARGIN = 0;
						strBOTTOMMARGIN = elem.getAttribute(_BOTTOMMARGIN);
						if((ignoreParent == false) && ( strBOTTOMMARGIN == null || strBOTTOMMARGIN.length() < 1)) {
								strBOTTOMMARGIN = findInheritedAttribute(_BOTTOMMARGIN);
						}
						try{
							ftBOTTOMMARGIN = Float.parseFloat(strBOTTOMMARGIN);
						} catch(Throwable th){}
						elem.setAttribute(_BOTTOMMARGIN, String.valueOf(ftBOTTOMMARGIN + 2));
					}

				}

			} catch (Throwable ex) {
				// Any unexpected error is printed, and the element keeps whatever margins had
				// already been written.
				ex.printStackTrace();
			}
			break;
		}

		 default: return;
	}

}

/**
 * Looks up a label attribute on DEFAULTLABEL, then on BASICLABEL when DEFAULTLABEL's value is
 * empty. Without a DEFAULTLABEL it returns null even if a BASICLABEL exists. With a DEFAULTLABEL
 * but no BASICLABEL, an empty value comes back as an empty string. Callers treat null and empty
 * alike.
 */
private static String findInheritedAttribute(String attributeName) {
	String retVal = null;
	if (defaultLabel != null) {
		retVal = defaultLabel.getAttribute(attributeName);
		if ((retVal == null || retVal.length() < 1) && basicLabel != null) {
			retVal = basicLabel.getAttribute(attributeName);
			if (retVal == null || retVal.length() < 1) {
				retVal = null;
			}
		}
	}
	return retVal;
}


/**
 * Sets ODINAME to the .odi name on any element that names a data source through DATASOURCENAME,
 * DATASET or DATASETNAME. The first non-empty one ends the checks, and all three write the same
 * value.
 */
private static void setOdiNameByDataSource( Element node, String odiName ) {

	String dataSourceName = node.getAttribute(_DATASOURCENAME);
	if ( dataSourceName != null && dataSourceName.length() > 0 ) {
		node.setAttribute(_ODINAME, odiName);
		return;
	}

  	String dataModuleName = node.getAttribute(_DATASET);
	if ( dataModuleName != null && dataModuleName.length() > 0 ) {
		node.setAttribute(_ODINAME, odiName);
		return;
	}
  	 dataModuleName = node.getAttribute(_DATASETNAME);
	if ( dataModuleName != null && dataModuleName.length() > 0 ) {
		node.setAttribute(_ODINAME, odiName);
		return;
	}


}

/**
 * For the listed label and shape tags only, a DATATYPE of 4 or 5 also sets ODINAME. A missing or
 * non-numeric DATATYPE counts as 1 and changes nothing.
 */
private static void setOdiNameByDataType( Element node, String odiName ) {

	int tagCode = getTagCode(node.getNodeName());
	switch(tagCode){
		case OZGTBARTITLE:
		case OZGTBAR:
		case CTVALUESHAPE:
		case CTTITLESHAPE:
		case CTVALUETITLESHAPE:
		case CTMAINTITLESHAPE:
		case OZGROUPVALUESHAPE:
		case OZGANTTLABEL:
		case GTRESULTLABEL:
		case GTPLANLABEL:
		case OZTABLELABEL:
		case EXPLABEL:
		case OZNOTE:
		case BARCODE:
		case LABEL:
		case OZGROUPLABEL2:
		case FORMATLABEL:
		case PARAMLABEL:
		case SYSTEMLABEL:
		case DATALABEL:
		case CHARTLABEL:
		case ONESHAPE:
		case OZGROUPLABEL:
		break;

		default:
		return;

	}


	String dataType1 = node.getAttribute(_DATATYPE);
	int dataTypeVal = 1;
	try{
		dataTypeVal = Integer.parseInt(dataType1);
	}catch (Exception e){
	}
	switch (dataTypeVal) {
		case 4:
		case 5: {
			node.setAttribute("ODINAME",odiName);
		}
		break;
	}

}

}
