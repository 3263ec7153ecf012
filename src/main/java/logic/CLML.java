/*
 * Groups, as string constants, the command-line options, platform launcher words, file names, UI
 * labels and error and status messages used to run the ClassyDL script and show its results. The
 * three nested classes CML, ERR and MSG only hold constants. Because each value is a static
 * compile-time constant, callers read them as CLML.CML.INPUT without creating a CLML or
 * nested-class instance.
 */
package logic;

public class CLML {

    /**
     * Option prefixes, launcher tokens, file extensions and UI texts used to build and run the
     * ClassyDL command.
     */
    public class CML { // Command Line Arguments

        // Commands for all platforms
        public static final String INPUT = "--input=";
        /**
         * Options ending in "=" take their value appended with no separator, e.g. OUTPUT +
         * "out.csv" gives "--output=out.csv".
         */
        public static final String OUTPUT = "--output=";
        public static final String RUNID = "--runID=";
        /**
         * Options without "=" are bare switches that are either present or absent.
         */
        public static final String VERBOSE = "-v";
        public static final String ISSEQGEQ = "-s";

        // Windows command line
        public static final String PYTHON = "python";
        // Linux & Mac command line
        public static final String BIN_SH = "/bin/sh";
        /**
         * Paired with BIN_SH, "-c" makes sh run the string that follows as a command.
         */
        public static final String DASH_C = "-c";
        // Launching separate cmd window on MS Windows
        public static final String SLASH_C = "/c";
        /**
         * On Windows, cmd with "/c" runs the rest of the line and exits, and start opens that
         * command in a new window.
         */
        public static final String START = "start";
        public static final String CMD = "cmd";

        public static final String CELL_CLASSIFIER = "ClassyDL"; // Script name

        public static final String MODEL = "--model=";
        public static final String CELL_TYPE = "CellType";
        public static final String CELLID = "CellId";
        public static final String H5 = ".h5";
        /**
         * Both casings are kept so that an extension check can accept ".h5" and ".H5".
         */
        public static final String H5_CAPS = ".H5";

        public static final String PLUGIN = "plugin";

        public static final String NORMALIZE_TOOLTIP =
                "Normalize to total counts and log transform.";
        public static final String NORMALIZE = "-n";
        public static final String CSV_EXTENSION = ".csv";
        public static final String RESULTS_CELL_CLASSIFIER = "Results_ClassyDL";
        public static final String SHOW_RESULTS = "Show ClassyDL Progress: ";
        public static final String MODELS_COMBO = "modelsComboBox";
        public static final String MODELS_COMBO_TOOLTIP = "Selected model will be used to run prediction";
        public static final String MODELS_REPO = "ModelsRepo.zip";
        public static final String GENE_LIST = "genelist";
        /**
         * Derived at compile time as "--" + "genelist" + "=", giving "--genelist=".
         */
        public static final String GENE_LIST_CML = "--" + GENE_LIST + "=";
        public static final String CELL_DICT_CML = "--celldict=";
        public static final String CONFUSION_MATRIX_FILE_CML = "--confusionFile=";
        public static final String CUTOFF_DICT_FILE_CML = "--cutoffdict=";
        public static final String CUTOFF_DICT = "cutoff_dict";
        public static final String CELL_DICT = "celltype_dict";
        public static final String CELLTYPE = "celltype";
        public static final String SELECT_MODEL = "Select a model";
        /**
         * The trailing underscore marks this as a prefix that is joined to a further name part.
         */
        public static final String CONFUSION_MATRIX = "confusion_matrix_";
        public static final String IMPORT_MODEL = "Load a Local Model";
        public static final String LOAD_MODEL_FROM_CLOUD = "Load a Cloud Model";

    }

    /**
     * Error texts for script copying, blocked reruns and failed runs.
     */
    public class ERR {
        public static final String SCRIPT_COPY_FAIL = "Could not copy script to file system.";
        public static final String INVOKE_BLOCKED = "Blocked run again, can only be invoked by opening plugin node.";
        public static final String FAILED_CALCULATE = "Error in calculating ClassyDL";
        public static final String CONTACT_TECH_SUPPORT = "contact Technical Support.";
        public static final String EXCEPTION_EXECUTING = "Exception raised when executing ClassyDL";
        public static final String JAR_DN_CONTAIN_RESOURCE = "Jar did not contain resource";
        public static final String RUN_AGAIN = "Run again false and run finshed, true, show gene values.";
    }

    /**
     * Status texts for the start, end and completion of a script run.
     */
    public class MSG {
        public static final String CELL_CLASSIFIER_COMPLETED = "ClassyDL completed";
        public static final String INIT_SCRIPT = "Initiate script";
        public static final String END_SCRIPT = "End Executing script";
    }

}
