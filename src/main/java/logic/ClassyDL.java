/*
 * Classifies cells with an external classifier executable and returns the predicted class as a
 * derived parameter plus gates. promptForOptions fills parameterNames, selectedModel, normalize
 * and cutoffMap from a dialog, a fuller one when isSeqGeq holds. invokeAlgorithm then swaps cell
 * IDs for interim ones, resolves the model, gene list and cell dictionary files, extracts and runs
 * the bundled executable, and maps its CSV back into the workspace. The runAgain and runFinish
 * flags gate prompting and invoking so a node classifies once per confirmed prompt. getElement and
 * setElement persist state under keys suffixed with runID, which, like classMap, parameterName and
 * tmpModelRepo, is static and shared by every instance.
 */
package logic;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.Prefs;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.fjml.PrefsFJML;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.VBox;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.parsing.interpreter.ParseUtil;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import logic.CLML.CML;
import logic.CLML.ERR;
import logic.CLML.MSG;

/**
 * The host-facing methods are promptForOptions, invokeAlgorithm, getElement and setElement;
 * invokeAlgorithm does no work unless a confirmed prompt has set runAgain first.
 */
public class ClassyDL implements PopulationPluginInterface {
    //Version
    private final static String gVersion = "1.0";
    /**
     * Cached across all instances; it stays null when the icon resource is absent from the jar, so
     * the lookup is repeated on the next call.
     */
    private static Icon gIcon = null;

    //Name
    private String pluginName = " ";
    private final String plugin_Icon = "/images/DLC_Tiny_Icon.png";
    /**
     * Static, so every instance reads and writes the same value; getName replaces it the first
     * time an instance is named and setElement overwrites it from a saved element, so the key
     * suffixes used by getElement and setElement follow whichever instance touched it last.
     */
    private static String runID = "1";

    //Classifier executable names and zipped models
    private static final boolean executable = false;
    /**
     * Offered to the host through getParameters; replaced by the host's own list when a prompt
     * opens, then narrowed to the chosen parameters on OK, with promptForOptionsSeqGeq also
     * appending CML.CELLID.
     */
    private List<String> parameterNames = new ArrayList<>();
    /**
     * Model genes found among the sample's parameters, appended by checkMissingParameters; used to
     * preselect parameters, persisted as Pops, and written out as GeneList.csv when the (Ab)
     * renaming applies.
     */
    private List<String> newNames = new ArrayList<>();
    /**
     * Class name to integer code from the cell dictionary; static, filled by readClasses without
     * ever being cleared there, and extended with Unknown=0 by addGatingML, which turns each entry
     * into a gate.
     */
    private static HashMap<String, Integer> classMap = new HashMap<>();
    /**
     * Cell type to cutoff as stored by the promptForOptionsSeqGeq dialog, that is 1 minus the
     * delta the user entered; written to a CSV for the executable when not empty.
     */
    private HashMap<String, Double> cutoffMap = new HashMap<>();
    private static final String winExecutable = "cell_classifier_v1.exe";
    private static final String macExecutable = "cell_classifier";
    private static final String winExecutableLocation = "/scripts/pyinstaller/cell_classifier_v1.exe";
    private static final String macExecutableLocation  = "/scripts/pyinstaller/cell_classifier";
    private static final String modelsLocations = "/modelContainer/models.zip";
    /**
     * Static name of the derived class parameter, CLASS_ plus runID, set in invokeAlgorithm before
     * the static addGatingML reads it.
     */
    private static String parameterName = "";
    /**
     * Static folder holding one subfolder per model; getModels sets it and the no-argument file
     * lookups resolve selectedModel inside it.
     */
    private static String tmpModelRepo = "";
    /**
     * Output folder created by the first invocation; once set or restored, later invocations write
     * into it instead of creating another folder.
     */
    private String selectedOutputFilePath = null;
    /**
     * Root of the DLModels cache; empty until promptForOptionsSeqGeq or getCachedFolder assigns a
     * fresh temporary directory.
     */
    private String pluginFolderPath = "";
    private String dataFile = " ";
    private String outputFile = " ";
    private String modelFile = " ";
    private String selectedModel = " ";
    private String geneListFile = " ";
    private String cellDictFile = " ";
    private String cutoffDictFile = " ";
    private String confusionMatrixFile  = " ";
    /**
     * True when a user-chosen folder passed checkImportedModel, which then set modelFile,
     * geneListFile and cellDictFile directly; invokeAlgorithm skips the bundled-model lookup in
     * that case.
     */
    private boolean importedModel = false;
    private boolean verbose = false;
    /**
     * Defaults to true, which keeps the executable and exported sample on disk after a run and
     * prints extra console output.
     */
    private boolean debug = true;
    /**
     * Set by OK in either dialog and cleared after a successful run; invokeAlgorithm does nothing
     * unless it is true.
     */
    private boolean runAgain = false;
    private boolean normalize = false;
    private boolean runCellQC = false;
    private boolean runGeneQC = false;
    private boolean normalizeData = true;
    /**
     * Set once a results file appears. Trace: both flags start false, OK sets runAgain, a
     * successful run gives runFinish true and runAgain false, after which both prompts return
     * false and invokeAlgorithm returns empty results. A run with no results file leaves runAgain
     * true, so invoking can be retried.
     */
    private boolean runFinish = false;
    private boolean nameSet = false;
    private boolean showOutput = false;
    /**
     * Turned on by hasAbAnnotation when any sample parameter contains (Ab) and not turned off
     * anywhere here; it makes invokeAlgorithm write its own gene list from newNames.
     */
    private boolean changeGeneAnnotation = false;
    private final static String space = " ";

    //Get name
    @Override
    public String getName() {
        // The suffix and name are generated only on the first call per instance; later calls, and
        // instances restored with nameSet true, keep the same name, e.g. a runID of ab12 yields
        // ClassyDL_ID_ab12.
        if (!nameSet) {
            runID = Utilities_MVP.getSaltString(4);
            pluginName = "ClassyDL_ID_" + runID;
            nameSet = true;
            if (debug) System.out.println("Set plugin name SET to: " + pluginName);
            return pluginName;
        }
        return pluginName;
    }

    //Get version information
    @Override
    public String getVersion() {
        return gVersion;
    }

    //Get Icon for plugin
    @Override
    public Icon getIcon() {
        if (gIcon == null) {
            URL url = getClass().getResource(plugin_Icon);
            if (url != null) {
                if (debug) System.out.println("Set icon " + url.getPath());
                gIcon = new ImageIcon(url);
            }
        }
        return gIcon;
    }

    /**
     * Returns the live list, so the parameters the host exports follow the last confirmed dialog.
     */
    @Override
    public List<String> getParameters() {
        return parameterNames;
    }

    /**
     * Asks the host for a CSV export of scaled values; generateDerivedParameterCSVFile refuses an
     * .fcs sample.
     */
    @Override
    public ExportFileTypes useExportFileType() {return ExportFileTypes.CSV_SCALE;}

    @Override
    public SElement getElement() {
        // The element is named after the plugin and carries up to four child lists plus flat
        // attributes; setElement reads the same names back, so renaming any key here requires the
        // matching change there.
        SElement result = new SElement(getName());

        if (!parameterNames.isEmpty()) {
            SElement elem = new SElement("Parameters");
            result.addContent(elem);

            parameterNames.stream().map((pName) -> {
                SElement e = new SElement("P");
                e.setString("name", pName);
                return e;
            }).forEach((e) -> {
                elem.addContent(e);
            });
        }

        if (!newNames.isEmpty()) {
            SElement elem = new SElement("Pops");
            result.addContent(elem);

            newNames.stream().map((pName) -> {
                SElement e = new SElement("o");
                e.setString("pop", pName);
                return e;
            }).forEach((e) -> {
                elem.addContent(e);
            });
        }

        // Each class becomes a C child with its name as a string and its code as an index
        // attribute, which setElement parses back with Integer.parseInt.
        if (!classMap.isEmpty()) {
            SElement ele = new SElement("Classes");
            result.addContent(ele);

            for (String className : classMap.keySet()) {
                String classIndex = classMap.get(className) + "";
                SElement e = new SElement("C");
                e.setString("class", className);
                e.setAttribute("index", classIndex);
                ele.addContent(e);
            }
        }

        // Cutoffs are stored as o children with cut and val, val being the Double's string form so
        // Double.parseDouble restores it exactly.
        if (!cutoffMap.isEmpty()) {
            SElement ele = new SElement("Cutoff");
            result.addContent(ele);

            for (String className : cutoffMap.keySet()) {
                String classIndex = cutoffMap.get(className) + "";
                SElement e = new SElement("o");
                e.setString("cut", className);
                e.setAttribute("val", classIndex);
                ele.addContent(e);
            }
        }

        // runID is written without a suffix because setElement must read it first to build every
        // other key; the remaining fields get the suffix, e.g. outputFileab12.
        result.setString("runID", runID);
        result.setString("pluginFolderPath" + runID, pluginFolderPath);
        result.setString("confusionMatrixFile" + runID, confusionMatrixFile);
        result.setString("cutoffDictFile" + runID, cutoffDictFile);
        result.setString("geneListFile" + runID, geneListFile);
        result.setString("cellDictFile" + runID, cellDictFile);
        result.setString("outputFile" + runID, outputFile);
        result.setBool("debug" + runID, debug);
        result.setString("dataFile" + runID, dataFile);
        result.setString("modelFile" + runID, modelFile);
        result.setString("parameterName" + runID, parameterName);
        result.setString("selectedModel" + runID, selectedModel);
        result.setBool("verbose" + runID, verbose);
        result.setBool("showOutput" + runID, showOutput);
        result.setBool("runAgain" + runID, runAgain);
        result.setBool("runFinish" + runID, runFinish);
        result.setBool("nameSet" + runID, nameSet);
        result.setString("pluginName" + runID, pluginName);
        result.setBool("normalize" + runID, normalize);
        result.setBool("runCellQC" + runID, runCellQC);
        result.setBool("runGeneQC" + runID, runGeneQC);
        result.setBool("normalizeData" + runID, normalizeData);
        result.setBool("importedModel" + runID, importedModel);
        result.setBool("changeGeneAnnotation" + runID, changeGeneAnnotation);
        // Written only once an output folder exists, so a restored node without one still creates
        // a new folder on its next run.
        if (selectedOutputFilePath != null) {
            result.setString("selectedOutputFile" + runID, selectedOutputFilePath);
        }
        return result;
    }

    @Override
    public void setElement(SElement element) {
        // Reading runID first is required, since all later keys are built from it; when the key is
        // absent the current static value is kept.
        runID = element.getString("runID", runID);
        nameSet = element.getBool("nameSet" + runID, nameSet);
        pluginName = element.getString("pluginName" + runID, pluginName);
        debug = element.getBool("debug" + runID, debug);

        // Each list is replaced only when its child element is present; otherwise the in-memory
        // list is kept as it is.
        SElement params = element.getChild("Parameters");
        if (params != null) {
            parameterNames.clear();
            params.getChildren().forEach((elem) -> {
                parameterNames.add(elem.getString("name"));
            });
        }

        SElement pops = element.getChild("Pops");
        if (pops != null) {
            newNames.clear();
            pops.getChildren().forEach((elem) -> {
                newNames.add(elem.getString("pop"));
            });
        }

        SElement classes = element.getChild("Classes");
        if (classes != null) {
            // Entries without an index attribute are skipped; a non-numeric index throws from
            // parseInt and the exception leaves setElement.
            classMap.clear();
            classes.getChildren().forEach((elem) -> {
                String className = elem.getString("class");
                if (elem.getAttribute("index") != null) {
                    Integer classIndex = Integer.parseInt(elem.getAttribute("index"));
                    classMap.put(className, classIndex);
                }
            });
        }

        SElement cutoff = element.getChild("Cutoff");
        if (cutoff != null) {
            cutoffMap.clear();
            cutoff.getChildren().forEach((elem) -> {
                String className = elem.getString("cut");
                if (elem.getAttribute("val") != null) {
                    Double classIndex = Double.parseDouble(elem.getAttribute("val"));
                    cutoffMap.put(className, classIndex);
                }
            });
        }

        pluginFolderPath = element.getString("pluginFolderPath" + runID, pluginFolderPath);
        confusionMatrixFile = element.getString("confusionMatrixFile" + runID, confusionMatrixFile);
        cutoffDictFile = element.getString("cutoffDictFile" + runID, cutoffDictFile);
        cellDictFile = element.getString("cellDictFile" + runID, cellDictFile);
        geneListFile = element.getString("geneListFile" + runID, geneListFile);
        outputFile = element.getString("outputFile" + runID, outputFile);
        modelFile = element.getString("modelFile" + runID, modelFile);
        parameterName = element.getString("parameterName" + runID, parameterName);
        dataFile = element.getString("dataFile" + runID, dataFile);
        selectedModel = element.getString("selectedModel" + runID, selectedModel);
        verbose = element.getBool("verbose" + runID, verbose);
        selectedOutputFilePath = element.getString("selectedOutputFile" + runID, selectedOutputFilePath);
        // Unlike the fields above, these flags are read without a fallback value, so whatever
        // SElement.getBool returns for a missing key replaces the in-memory value.
        showOutput = element.getBool("showOutput" + runID);
        runAgain = element.getBool("runAgain" + runID);
        runFinish = element.getBool("runFinish" + runID);
        normalize = element.getBool("normalize" + runID);
        runCellQC = element.getBool("runCellQC" + runID);
        runGeneQC = element.getBool("runGeneQC" + runID);
        importedModel = element.getBool("importedModel" + runID);
        normalizeData = element.getBool("normalizeData" + runID);
        changeGeneAnnotation = element.getBool("changeGeneAnnotation" + runID);
    }

    // Get folder location for application, will create if it doesnt exists
    private File getPluginsFolder() {
        File folder = null;
        String folderPath = (String) Prefs.getPrefs().get(PrefsFJML.Plugins.folder);
        System.out.println(folderPath);
        if (!folderPath.isEmpty()){
            folder = new File(folderPath);
        } else {
            System.out.println("Search");
            if(HomeEnv.isMac()){
                folder = new File("/Applications/plugins");
            }

            if (!folder.exists()) {
                try{
                    boolean ret = folder.createNewFile();
                    if (ret) return folder;
                } catch(IOException e){
                    e.printStackTrace();
                }
            } else {
                folder = new File(".", "plugins");
            }
            System.out.println(folder);
        }

        if (folder.exists()) return folder;
        System.out.println("Does not exists");
        return null;
    }

    /**
     * isSeqGeq selects the dialog with the parameter panel, model import and download, and
     * per-cell-type cutoff fields; otherwise the list-based dialog is shown.
     */
    @Override
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
        if (isSeqGeq())
            return promptForOptionsSeqGeq(fcmlQueryElement, pNames);
        else
            return promptForOptionsFlowJo(fcmlQueryElement, pNames);
    }

    public boolean promptForOptionsFlowJo(SElement fcmlQueryElement, List<String> pNames) {
        // Checks to only run plugin once per node instantiation, second will return the last calculation.
        if (!runAgain && runFinish){
            if (debug) System.out.println(ERR.RUN_AGAIN);
            return false;
        }
        // Keeps the host's list object itself, so the clear on OK also empties pNames.
        parameterNames = pNames;
        List<Object> guiObjects = new ArrayList<>();

        //List of parameters to select from
        DefaultListModel dlm = new DefaultListModel<>();
        // Every parameter starts selected; picking a model narrows the selection through
        // getSelectedIndices.
        for (int i = 0; i < parameterNames.size(); i++) dlm.add(i, parameterNames.get(i));
        JList list = new JList(dlm);
        JScrollPane scrollableList = new JScrollPane(list);
        int[] vals = new int[list.getModel().getSize()];
        for(int i = 0; i < vals.length; i++) {
            vals[i] = i;
        }
        list.setSelectedIndices(vals);
        guiObjects.add(scrollableList);

        //Load Local Model chooser
        JFileChooser chooser = new JFileChooser(CML.SELECT_MODEL);
        chooser.setCurrentDirectory(Utilities_MVP.getDesktop());
        chooser.setDialogTitle(CML.SELECT_MODEL);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        // Validates the chosen directory as a model folder; on success checkImportedModel has
        // already stored the three file paths.
        ActionListener fileListener = (ActionEvent e) -> {
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
                //Check the model files
                File interimModelFile = chooser.getSelectedFile();
                if (interimModelFile.exists()){
                    if (checkImportedModel(interimModelFile)) importedModel = true;
                }
            }
        };
        chooser.addActionListener(fileListener);

        //ComboBox of the available models
        List<String> modelNames = getModels(false);
        // Listing models extracts and unzips the bundled archive into the cache folder, so opening
        // the dialog performs file I/O.
        FJComboBox modelsComboBox = new FJComboBox(modelNames.toArray());
        FJPanel comboBoxPanel = new FJPanel();
        modelsComboBox.setName(CML.MODELS_COMBO);
        modelsComboBox.setToolTipText(CML.MODELS_COMBO_TOOLTIP);
        HBox hboxParameterCB1 = new HBox(Box.createHorizontalGlue(), modelsComboBox, Box.createHorizontalGlue());
        comboBoxPanel.add(hboxParameterCB1);
        HBox modelsHbox = new HBox(Box.createHorizontalGlue(), comboBoxPanel, Box.createHorizontalGlue());
        guiObjects.add(modelsHbox);
        modelsComboBox.addActionListener((ActionEvent e) -> {
            list.setSelectedIndices(getSelectedIndices(parameterNames, (String) modelsComboBox.getSelectedItem()));
        });

        //Normalize Params checkbox
        JCheckBox normalizeData = new JCheckBox("Normalize: ");
        normalizeData.setSelected(false);
        normalizeData.setToolTipText(CML.NORMALIZE_TOOLTIP);
        HBox normalizeCheckBox = new HBox(Box.createHorizontalGlue(), normalizeData, Box.createHorizontalGlue());
        guiObjects.add(normalizeCheckBox);

        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(),
                "ClassyDL Plugin",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null);

        if (option == JOptionPane.OK_OPTION) {
            parameterNames.clear();
            List selectedParams = list.getSelectedValuesList();

            selectedParams.forEach((params) -> {
                // Labels containing a colon are cut before the character that precedes it, e.g.
                // FSC-A : CD3 has the colon at 6 and keeps substring(0, 5), FSC-A; this relies on
                // exactly one separator character before the colon.
                if (params.toString().contains(":") && !isSeqGeq()){
                    parameterNames.add(params.toString().substring(0, params.toString().indexOf(":") - 1));
                } else {
                    parameterNames.add(params.toString());
                }
            });

            // Dialog values reach the fields only on OK; cancel or closing leaves every field as
            // it was and stops the run.
            normalize = normalizeData.isSelected();
            selectedModel =  (String) modelsComboBox.getSelectedItem();

            //Block other invocations after install and successful one run.
            runAgain = true;

            return true;
        } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
            return false; //Stop invokeAlgorithm methode to execute
        }
        //Default
        return false;
    }

    public boolean promptForOptionsSeqGeq(SElement fcmlQueryElement, List<String> pNames) {
        // Checks to only run plugin once per node instantiation, second will return the last calculation.
        if (!runAgain && runFinish){
            if (debug) System.out.println(ERR.RUN_AGAIN);
            return false;
        }
        parameterNames = pNames;
        // Each prompt here starts from a fresh temporary folder, so the model cache under DLModels
        // is rebuilt by getModels below.
        pluginFolderPath = createTempDirectory().getAbsolutePath();
        System.out.println("PluginFolder: " + pluginFolderPath);

        //Parameter explainer
        FJLabel explainTextFJLabel = new FJLabel();
        String textToDisplay = "<html><body>";
        textToDisplay += "</body></html>";
        explainTextFJLabel.setText(textToDisplay);
        HBox explainTextBox = new HBox(Box.createHorizontalGlue(), explainTextFJLabel, Box.createHorizontalGlue());

        //Check if manager is created
        ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlQueryElement);
        // Without a parameter-set manager the selection panel cannot be built, so the prompt is
        // abandoned and the node does not run.
        if (mgr == null){
            System.out.println("Parameter manager interface is null");
            return false;
        }

        //Panel to select parameters and parameter sets from
        ParameterSelectionPanel pane = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
        Dimension dim = new Dimension(300,500);
        pane.setMaximumSize(dim);
        pane.setMinimumSize(dim);
        pane.setPreferredSize(dim);
        pane.setEnabled(false);

        //Load Local Model Button
        JButton openChooser = new JButton(CML.IMPORT_MODEL);
        HBox chooserBox = new HBox(Box.createHorizontalGlue(), openChooser, Box.createHorizontalGlue());

        JFileChooser chooser = new JFileChooser(CML.SELECT_MODEL);
        chooser.setCurrentDirectory(Utilities_MVP.getDesktop());
        chooser.setDialogTitle(CML.SELECT_MODEL);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);

        //Load online Model Button
        JButton openModelLoader = new JButton(CML.LOAD_MODEL_FROM_CLOUD);
        HBox modelLoaderBox = new HBox(Box.createHorizontalGlue(), openModelLoader, Box.createHorizontalGlue());

        //ComboBox of the available models
        int geneSize = pane.getAllParameters().size();
        // geneSize counts every parameter the panel offers and is shown as the total.
        List<String> modelNames = getModels(false);
        FJComboBox modelsComboBox = new FJComboBox(modelNames.toArray());
        FJPanel comboBoxPanel = new FJPanel();
        modelsComboBox.setName(CML.MODELS_COMBO);
        modelsComboBox.setToolTipText(CML.MODELS_COMBO_TOOLTIP);
        HBox hboxParameterCB1 = new HBox(Box.createHorizontalGlue(), modelsComboBox, Box.createHorizontalGlue());
        comboBoxPanel.add(hboxParameterCB1);
        HBox modelsHbox = new HBox(Box.createHorizontalGlue(), comboBoxPanel, Box.createHorizontalGlue());

        //Genes to Fit
        JButton containedParameters = new JButton("Total Genes: " + geneSize);
        HBox containedBox = new HBox(Box.createHorizontalGlue(), containedParameters, Box.createHorizontalGlue());

        //Found parameters
        JButton foundAllParams = new JButton(" ");
        HBox foundAllbox = new HBox(Box.createHorizontalGlue(), foundAllParams, Box.createHorizontalGlue());

        //Normalize Params checkbox
        JCheckBox normalizeData = new JCheckBox("Normalize: ");
        normalizeData.setSelected(false);
        normalizeData.setToolTipText(CML.NORMALIZE_TOOLTIP);
        HBox normalizeCheckBox = new HBox(Box.createHorizontalGlue(), normalizeData, Box.createHorizontalGlue());

        //Checkbox to create a new confusionMatrixFile
        JCheckBox checkMatrix = new JCheckBox("Create a Relative Model Performance Matrix");
        HBox matrixButton = new HBox(Box.createHorizontalGlue(), checkMatrix, Box.createHorizontalGlue());

        // Checking the box asks for a folder for the performance matrix and stores the chosen
        // path; cancelling, or clearing the box, falls back to a file on the user's Desktop named
        // from CML.CONFUSION_MATRIX, runID and the CSV extension.
        checkMatrix.addActionListener(e2 -> {
            if (checkMatrix.isSelected()){
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle("Browse the folder to process");
                    fileChooser.setCurrentDirectory( new File(System.getProperty("user.home")+ File.separator + "Desktop"));
                    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fileChooser.setName(CML.CONFUSION_MATRIX + runID + CML.CSV_EXTENSION);
                    fileChooser.setSelectedFile(new File(CML.CONFUSION_MATRIX + runID + CML.CSV_EXTENSION));
                    if(fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                        confusionMatrixFile = fileChooser.getSelectedFile().getAbsolutePath();
                        checkMatrix.setSelected(true);
                    } else {
                        confusionMatrixFile = new File(System.getProperty("user.home")+ File.separator + "Desktop", CML.CONFUSION_MATRIX + runID + CML.CSV_EXTENSION).getAbsolutePath();
                    }
            } else {
                confusionMatrixFile = new File(System.getProperty("user.home")+ File.separator + "Desktop", CML.CONFUSION_MATRIX + runID + CML.CSV_EXTENSION).getAbsolutePath();
            }
        });

        //Top column
        VBox optionsBox = new VBox(Box.createVerticalGlue(),
                                       explainTextBox,
                                       normalizeCheckBox,
                                       chooserBox,
                                       modelLoaderBox,
                                       modelsHbox,
                                       containedBox,
                                       foundAllbox,
                                       matrixButton,
                                       Box.createVerticalGlue());
        //Added by gui
        VBox boxVBox = new VBox();
        // Shared by the button listener and the model listener: the button reopens the list
        // computed by the last model change.
        Collection<String> missing = new ArrayList<String>();
        ActionListener missingListener = new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ScrollableListSelectionDialog ld = new ScrollableListSelectionDialog(null,"Cell Classifier", "Missing parameters in file required for model", missing,"Genes", ScrollableListSelectionDialog.SelectionState.SELECTED, 0){
                            protected void closeDialog(){
                                super.closeDialog();
                            }
                        };
                        ld.pack();
                        ld.setVisible(true);
                    }
                });
            }
        };
        foundAllParams.addActionListener(missingListener);
        // Runs on each model change: recomputes which model genes the sample lacks, selects the
        // found ones in the panel and, when none are missing, rebuilds one threshold row per cell
        // type from the model's cell dictionary.
        ActionListener cbActionListener = (ActionEvent e) -> {

            missing.clear();
            selectedModel =  (String) modelsComboBox.getSelectedItem();
            containedParameters.setText("Total: " + geneSize);
            pane.deselectAllParameters();
            pane.deselectAllParameterSets();
            // newNames must be emptied before checkMissingParameters, which appends to it, or
            // genes of the previous model would stay selected.
            newNames.clear();
            missing.addAll(checkMissingParameters(pNames));
            pane.setSelectedParameters(newNames);

            // For refreshing on new submits
            for (int i = 0; i < boxVBox.getComponents().length; i++){
                boxVBox.remove(i);
            }
            // Threshold rows of the previous model are discarded so the OK handler sees only the
            // current model's cell types.
            boxVBox.removeAll();
            boxVBox.updateUI();

            if (missing.isEmpty()) {
                foundAllParams.setText("Found all parameters for model");

                File cellDict = getCellDictFile();
                List<String> cellTypes = getCellDictTypes(cellDict);

                FJLabel labeltop = new FJLabel("Relative Fit Threshold");
                HBox boxTop = new HBox(Box.createHorizontalGlue(), labeltop, Box.createHorizontalGlue());
                boxVBox.add(boxTop);

                // Default delta for each cell type; the OK handler stores it as a cutoff of 0.9.
                double defaultCutoff = 0.1;
                for (String cellType : cellTypes){
                    FJLabel label = new FJLabel(cellType);
                    JTextField filter = new JTextField();
                    filter.setSize(new Dimension(200, 25));
                    filter.setToolTipText("Delta from perfect score to classify `Unknown`");
                    filter.setText(defaultCutoff + "");
                    filter.addActionListener(e1 -> {
                        try {
                            double value = Double.valueOf(filter.getText()).longValue();
                            if (value >= 1){
                                filter.setBackground(Color.red);
                                filter.setText("0.1");
                            }
                            filter.setBackground(Color.white);
                        } catch (Exception ex) {  }
                    });

                    GuiFactory.setSizes(filter, new Dimension(50, 25));
                    HBox box = new HBox(Box.createHorizontalGlue(), label, filter, Box.createHorizontalGlue());
                    boxVBox.add(box);
                }

                System.out.println("Lenght: " + optionsBox.getComponents().length);
                // optionsBox starts with ten children, two glues and eight boxes, so fewer than 11
                // means the threshold box is not attached yet; otherwise child 10, the box
                // attached before, is replaced. Either way boxVBox ends up once, at the end.
                if (optionsBox.getComponents().length < 11) {
                    optionsBox.remove(boxVBox);
                    optionsBox.add(boxVBox);
                } else {
                    System.out.println("Removed!: " + optionsBox.getComponents().length);
                    optionsBox.remove(10);
                    optionsBox.add(boxVBox);
                }

                System.out.println("Lenght: " + optionsBox.getComponents().length);
                optionsBox.updateUI();
            } else {
                // When any gene is missing no threshold rows are shown, and the missing names open
                // in a separate dialog on the event thread.
                foundAllParams.setText("Missing " + missing.size() + " parameters for model");
                System.out.println("Missing: " + missing.size());
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ScrollableListSelectionDialog ld = new ScrollableListSelectionDialog(null,"TITLE", "Missing parameters", missing,"Words", ScrollableListSelectionDialog.SelectionState.SELECTED, 0){
                            protected void closeDialog(){
                                super.closeDialog();
                            }
                        };
                        ld.pack();
                        ld.setVisible(true);
                    }
                });
            }
        };
        modelsComboBox.addActionListener(cbActionListener);
        // Importing a folder bypasses the combo box: the panel is set to the genes read from the
        // imported gene list and the found/missing label is updated.
        ActionListener fileListener = (ActionEvent e1) -> {
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
                pane.deselectAllParameters();
                pane.deselectAllParameterSets();
                //Check the model files
                File interimModelFile = chooser.getSelectedFile();
                if (interimModelFile.exists()){
                    if (checkImportedModel(interimModelFile)) {
                        importedModel = true;
                        List<String> params = getModelGenes();
                        pane.setSelectedParameters(params);
                        List<String> missingParams = checkMissingParameters(pane.getAllParameters());
                        if (missingParams.isEmpty()) {
                            foundAllParams.setText("Found all parameters for model");
                        } else {
                            foundAllParams.setText("Missing" + missingParams + " parameters for model");
                        }

                    }
                }
            }
        };
        openChooser.addActionListener(fileListener);

        // The manifest is fetched while the dialog is built, so a slow connection delays it and
        // parseRepoLocation may show a message first; an empty map still lets the dialog open.
        HashMap<String, String> modelsMap = parseJSON(getModelsRepoLocation());
        Collection<String> models = modelsMap.keySet();

        // Each model the user keeps in the list is downloaded from its manifest link into the
        // cache folder and unzipped; it joins the combo box only when the download returns a file.
        openModelLoader.addActionListener((ActionEvent e) -> {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    String leaderText = "Select models to keep";
                    if (models.isEmpty()){
                        leaderText = "No models are currently available, site may be under construction, please check back later";
                    }
                    ScrollableListSelectionDialog ld = new ScrollableListSelectionDialog(null, "Cell Classifier", leaderText, models,"Models", ScrollableListSelectionDialog.SelectionState.SELECTED, 0) {
                        protected void closeDialog() {
                            super.closeDialog();
                            Collection si = selectedItems();
                            for (Object model : si) {
                                if (getOnlineResource(modelsMap.get(model), (String) model, getCachedFolder(), true) != null)
                                    modelsComboBox.addItem(model);
                            }
                        }

                    };
                    ld.pack();
                    ld.setVisible(true);
                }
            });
        });

        // Preselects the first model so OK yields a model even if the user never touches the combo
        // box.
        if (modelsComboBox.getItemCount() > 0) {
            modelsComboBox.setSelectedIndex(0);
        }

        List<Object> guiObjects = new ArrayList<>();
        HBox allCompsBox = new HBox(Box.createHorizontalGlue(), pane, optionsBox, Box.createHorizontalGlue());
        guiObjects.add(allCompsBox);

        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(),
                "ClassyDL Plugin",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null);

         // OK copies the dialog state into fields and sets runAgain, which invokeAlgorithm
         // requires.
         if (option == JOptionPane.OK_OPTION) {
             parameterNames.clear();
             normalize = normalizeData.isSelected();
             runAgain = true;
             selectedModel =  (String) modelsComboBox.getSelectedItem();
             parameterNames.addAll(pane.getParameterSelection());

             // An unchecked box resets the matrix path to the Desktop default, discarding any
             // folder chosen while it was checked.
             if (!checkMatrix.isSelected()){
                 confusionMatrixFile = new File(System.getProperty("user.home")+ File.separator + "Desktop", CML.CONFUSION_MATRIX + runID + CML.CSV_EXTENSION).getAbsolutePath();
             }

             // Collects cutoffs from the threshold rows: each row holds a label followed by a text
             // field, and the title row, which has no field, adds nothing.
             Component[] components = boxVBox.getComponents();
             for (int i = 0; i < components.length; i++) {
                 if (components[i] instanceof HBox) {
                     HBox comp = (HBox) components[i];
                     Component[] comps = comp.getComponents();
                     String cellType = " ";
                     double cutoff = 1;
                     boolean found = false;
                     boolean foundBoth = false;
                     for (int j = 0; j < comps.length; j++) {
                         Component compo = comps[j];
                         if (compo instanceof FJLabel) {
                             FJLabel compLabel = (FJLabel) compo;
                             cellType = compLabel.getText();
                             found = true;
                         } else if (compo instanceof JTextField) {
                             JTextField compField = (JTextField) compo;
                             try {
                                 double dValue = Double.valueOf(compField.getText());
                                 // The field holds a delta from a perfect score, stored as its
                                 // complement, e.g. 0.1 becomes 0.9; text that does not parse
                                 // leaves the cutoff at 1.
                                 cutoff = 1 - dValue;
                             } catch (Exception ex) {  }
                             foundBoth = true;
                         }
                         if (found && foundBoth) cutoffMap.put(cellType, cutoff);
                     }
                 }
             }

             // CML.CELLID is added so the exported sample contains the ID column that getCellIDs
             // searches for.
             if (!parameterNames.contains(CML.CELLID))  parameterNames.add(CML.CELLID);
             return true;
        } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
            return false; //Stop invokeAlgorithm methode to execute
        }
        return false;
    }

    /**
     * Compares the selected model's gene list with the given sample names; found names are
     * appended to newNames as a side effect and the missing ones are returned.
     */
    private List<String> checkMissingParameters(List<String> genes){
        List<String> params = getModelGenes(selectedModel);
        List<String> missing = new ArrayList<>();

        // When the sample uses (Ab) names, model names with (AbSeq) are matched in their (Ab)
        // form, e.g. model gene CD4 (AbSeq) matches sample parameter CD4 (Ab), and that (Ab) form
        // goes into newNames.
        boolean changeAnnotation = hasAbAnnotation(genes);
        for (String param : params) {
            if (changeAnnotation && param.contains("(AbSeq)")) {
                System.out.println("B: " + param);
                param = param.replace("(AbSeq)","(Ab)");
            }
            if (!genes.contains(param)) {
                System.out.println("P: " + param);
                missing.add(param);
            } else {
                newNames.add(param);
            }
        }

        return missing;
    }

    /**
     * Writes a header row of CML.CELL_TYPE and Cutoff, then one cell type,cutoff line per entry in
     * HashMap order, e.g. Tcell,0.9.
     */
    private File writeCutoffFile(File cutoffFile, HashMap<String, Double> cutoffMap){
        try {
            cutoffFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(cutoffFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();

        sb.append(CML.CELL_TYPE);
        sb.append(",");
        sb.append("Cutoff");
        sb.append("\n");

        for (String key : cutoffMap.keySet()) {
            Double value = cutoffMap.get(key);
            sb.append(key);
            sb.append(",");
            sb.append(value + "");
            sb.append("\n");
        }

        pw.write(sb.toString());
        pw.close();
        System.out.println("done!");

        return cutoffFile;
    }

    private int checkMissinParams(List<String> params, List<String> paramsCompare){
        int missingParams = 0;
        for (String param : params) {
            if (!paramsCompare.contains(param)){
                missingParams++;
            }
        }
        return missingParams;
    }

    /**
     * Output folder, cell-ID substitution, model files, cutoff file, executable extraction and
     * launch run in this order because each step reads paths set by the one before. Success is
     * judged only by whether the results file exists, not by the process exit status.
     */
    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
         // Works only after a confirmed prompt and before a successful run; otherwise an empty
         // result is returned.
         if (!runAgain || runFinish){
             System.out.println(ERR.INVOKE_BLOCKED);
             return new ExternalAlgorithmResults();
         }

        // A saved output path wins, so repeated or restored runs reuse the same folder.
        if (selectedOutputFilePath != null){
            outputFolder = new File(selectedOutputFilePath);
            System.out.println("Output folder changed: " + selectedOutputFilePath);
        } else {
            // Set random Folder
            String ranFolder = Utilities_MVP.getSaltString(16) + runID + "_" + FJPluginHelper.getSampleName(fcmlQueryElement).replaceAll(CML.CSV_EXTENSION, "").replaceAll(" ", "").trim();
            // The folder name joins getSaltString(16), runID and the sample name with the CSV
            // extension and spaces removed; if mkdirs fails the user is told and the host's folder
            // is used directly.
            boolean success = new File(outputFolder, ranFolder).mkdirs();
            if (success) {
                outputFolder = new File(outputFolder, ranFolder);
                selectedOutputFilePath = outputFolder.getAbsolutePath();
                System.out.println("Random Output folder generated: " + selectedOutputFilePath);
            } else {
                JOptionPane.showMessageDialog(null, "Could not create folder in " + outputFolder.getAbsolutePath());
            }
        }
        File classificationResults = new File(outputFolder, CML.RESULTS_CELL_CLASSIFIER + runID + CML.CSV_EXTENSION);
        outputFile = classificationResults.getAbsolutePath();
        dataFile = sampleFile.getAbsolutePath();

        // Must run before getArguments: it rewrites the sample with interim IDs, points dataFile
        // at the rewritten copy, and returns the originals for replaceCellIDInFile.
        List<String> cellIds = getCellIDs(sampleFile);
        // addGatingML reads this static name, so it must be set before the gates are built.
        parameterName = "CLASS_" + runID;

        // For a bundled model the three files are found inside tmpModelRepo/selectedModel; an
        // imported model already set them in checkImportedModel.
        if (!importedModel) {
            geneListFile = getGeneListFile().getAbsolutePath();

            // rewriteModelGenes writes newNames, which already hold the (Ab) forms, into the
            // output folder so the executable looks for the sample's own names.
            if (changeGeneAnnotation) {
                System.out.println("Changing parameter names");
                geneListFile = rewriteModelGenes(selectedOutputFilePath).getAbsolutePath();
            }
            cellDictFile = getCellDictFile().getAbsolutePath();
            modelFile = getModelFile().getAbsolutePath();
        }
        // Only the promptForOptionsSeqGeq dialog fills cutoffMap; when it is empty, cutoffDictFile
        // keeps its previous value and is passed to the executable as it stands.
        if (!cutoffMap.isEmpty()){
            File cutoffFile = new File(outputFolder, CML.CUTOFF_DICT + runID + CML.CSV_EXTENSION);
            writeCutoffFile(cutoffFile, cutoffMap);
            cutoffDictFile = cutoffFile.getAbsolutePath();
        }

        // Mac or Windows executable
        File scriptFile = getClassifierExecutable(outputFolder);

        // Send arguments with values
        List<String> args = getArguments();

        //Zipping file check
        File modelFolder = new File(pluginFolderPath, "DLModels" + File.separator + "models");
        File macFolder = new File(pluginFolderPath, "DLModels" + File.separator + "__MACOSX");
        System.out.println("ModelFolder: " + modelFolder.getAbsolutePath());
        File zipModelFolder = new File(pluginFolderPath, "DLModels" + File.separator + "models.zip");
        // Cleans up the unpacked model cache: the __MACOSX folder is removed and the models folder
        // and archive are scheduled for deletion at JVM exit; any exception here is ignored so
        // classification still runs.
        try {
            macFolder.delete();
            Zip appZip = new Zip();
            appZip.generateFileList(modelFolder);
            modelFolder.deleteOnExit();
            zipModelFolder.deleteOnExit();
        } catch (Exception exc) {

        }

        // Hosts that are neither UNIX nor Windows launch nothing, which ends in the failure
        // message because no results file appears.
        if (CMLFlowCalculator.isUNIX()) {
            executeUNIX(scriptFile, args);
        } else if (CMLFlowCalculator.isWindows()){
            executeCMDsWindows(scriptFile, args);
        }

       // The flags flip only here, so a run without results leaves runAgain true and can be
       // invoked again.
       if (classificationResults.exists()){
            ExternalAlgorithmResults results = new ExternalAlgorithmResults();
            runFinish = true;
            runAgain = false;

           // With debug on, the default, the executable and the exported sample stay on disk.
           if (!debug) {
               scriptFile.delete();
               sampleFile.delete();
           }

            results.setWorkspaceString(MSG.CELL_CLASSIFIER_COMPLETED);

            // Order matters: readClasses fills classMap from cellDictFile and addGatingML then
            // turns it into gates.
            readClasses(outputFolder);
            addGatingML(results);

            // The executable saw only interim IDs; this writes a .new.csv copy with the original
            // IDs restored in row order.
            classificationResults = replaceCellIDInFile(cellIds, classificationResults);
            // promptForOptionsSeqGeq hosts take the CSV as it is; otherwise rows must be aligned
            // to event numbers, which mergeCSVFile does.
            if (isSeqGeq()) {
                results.setCSVFile(classificationResults);
                runAgain = false;
                return results;
            }

            mergeCSVFile(fcmlQueryElement, results,classificationResults, sampleFile,  outputFolder);
            runAgain = false;
            return results;
        } else {
            JOptionPane.showMessageDialog(null, ERR.FAILED_CALCULATE + " " + ERR.CONTACT_TECH_SUPPORT);
            return new ExternalAlgorithmResults();
        }
    }

    //Checks whether any gene uses the (Ab) annotation
    private boolean hasAbAnnotation(List<String> genes){
        // Returns on the first (Ab) name found; the flag it sets stays on for invokeAlgorithm.
        for (String gene : genes){
            if (gene.contains("(Ab)")){
                System.out.println("Check: " + gene);
                changeGeneAnnotation = true;
                return true;
            }
        }
        System.out.println("No (Ab)s to replace");
        return false;
    }

    /**
     * One gene per row, no header, in the order checkMissingParameters found them.
     */
    private File rewriteModelGenes(String outputFolder){
        return writeCSV(createListSingleColumn(newNames), new File(outputFolder, "GeneList.csv"));
    }

    private List<String[]> createListSingleColumn(List<String> data){
        List<String[]> singleColumn = new ArrayList<>();
        for (String str  : data){
            String[] arr = {str};
            singleColumn.add(arr);
        }
        return singleColumn;
    }

    /**
     * A folder counts as a model only with a .h5 file, a gene list CSV with at least one row, and
     * a cell dictionary whose rows parse as name,integer; paths are stored only when all three
     * pass. Parsing the dictionary also adds its classes to the shared classMap.
     */
    private boolean checkImportedModel(File modelDirectory) {
        File proposedModelFile = getModelFile(modelDirectory);
        if(proposedModelFile == null) {
            JOptionPane.showMessageDialog(null, "Did not find a .h5 file in the selected directory");
            return false;
        }
        File proposedGeneListFile = getGeneListFile(modelDirectory);
        if (proposedGeneListFile == null || getModelGenes(proposedGeneListFile).isEmpty()) {
            JOptionPane.showMessageDialog(null, "Did not find a gene list file in the selected directory");
            return false;
        }
        File proposedCellDictFile = getCellDictFile(modelDirectory);
        if (proposedCellDictFile == null || !readClasses(proposedCellDictFile, false)) {
            JOptionPane.showMessageDialog(null, "Did not find a csv file with a csv with two columns in the selected directory");
            return false;
        }
        modelFile = proposedModelFile.getAbsolutePath();
        geneListFile = proposedGeneListFile.getAbsolutePath();
        cellDictFile = proposedCellDictFile.getAbsolutePath();

        return true;
    }

    private boolean fetchOnline = false;

    /**
     * Reserves a unique name with createTempFile, deletes that file and makes a directory at the
     * same path; delete and mkdir failures are printed rather than thrown, and the path is
     * returned either way.
     */
    public static File createTempDirectory()
    {
        File temp = null;
        try {
            temp = File.createTempFile("temp", Long.toString(System.nanoTime()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(!(temp.delete()))
        {
            try {
                throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(!(temp.mkdir()))
        {
            try {
                throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * Archive location used by getModels when asked to load online; getModels first replaces it
     * with the result of getModelsRepoLocation.
     */
    private String modelsRepoURL =  "https://firebasestorage.googleapis.com/v0/b/demo-bucket/o/models%2Fmodels.zip?alt=media&token=<MODELS_TOKEN>";
    /**
     * Fallback manifest location that getModelsRepoLocation returns when the page yields nothing.
     */
    private String manifestURL = "https://firebasestorage.googleapis.com/v0/b/demo-bucket/o/models%2FModelsManifest.json?alt=media&token=<MANIFEST_TOKEN>";

    /**
     * All cached models live in a DLModels folder under pluginFolderPath, created on demand; a
     * temporary root is made first when none is set. Returns null only when the folder cannot be
     * created.
     */
    private File getCachedFolder() {
        if (pluginFolderPath == null || pluginFolderPath.isEmpty()) pluginFolderPath = createTempDirectory().getAbsolutePath();

        //Check the plugin folder
        File rPathFile = new File(pluginFolderPath);

        if (rPathFile != null) {
            //Place all files in a directory called DLModels
            File cachedFile = new File(rPathFile, "DLModels");
            if (cachedFile.exists()) return cachedFile;
            else if (cachedFile.mkdirs()) return cachedFile;
        }
        return null;
    }

    /**
     * Expects an object with a models array whose entries carry modelName and modelLink, and maps
     * name to link; a duplicate name keeps the later link. Network, parse and missing-key errors
     * are printed and whatever was mapped so far is returned, possibly nothing.
     */
    private HashMap<String, String> parseJSON(String manifestLocation){
        JSONObject obj;
        HashMap<String, String> map = new HashMap<>();

        try {
            obj = readJsonFromUrl(manifestLocation);
            if (obj == null)  return map;
            JSONArray modelsArray = obj.getJSONArray("models");

            for (int i = 0; i < modelsArray.length(); i++) {
                JSONObject model = modelsArray.getJSONObject(i);
                String modelName = model.getString("modelName");
                String modelLink = model.getString("modelLink");

                if(debug) System.out.println("Model: " + modelName + " Link: " + modelLink);
                map.put(modelName, modelLink);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Reads one char at a time until end of stream; the caller wraps the stream in a
     * BufferedReader so each read does not reach the network stream.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);

            // Text without a closing brace is treated as no manifest, returning null instead of
            // letting JSONObject throw.
            if (!jsonText.contains("}"))
                return  null;

            return new JSONObject(jsonText);
        } finally {
            is.close();
        }
    }

    /**
     * Prefers a link published on the docs page and falls back to manifestURL when parsing returns
     * the empty string.
     */
    private String getModelsRepoLocation(){
        String manifest = "https://docs.vendor.example/plugins/dl-cell-classifier-model-db/";
        String parsedLoc =  parseRepoLocation(manifest);
        if (!parsedLoc.isEmpty())
            return parsedLoc;
        return manifestURL;
    }
    /**
     * Scans paragraph elements for an id containing mvp-it and stops at the first that also
     * contains http, stripping the markers so an id mvp-it-<link>-it-mvp yields <link>. Returns
     * the empty string when no id contains mvp-it, and shows a message whenever no id with http
     * was found.
     */
    private String parseRepoLocation(String manifest){
        String parsedLocation = "";
        Document doc = null;
        boolean found = false;
        try {
            doc = Jsoup.connect(manifest).get();
            Elements elems = doc.select("p");
            for (Element headline : elems) {
                System.out.println(headline.id());
                if (headline.id().contains("mvp-it")) {
                    parsedLocation = headline.id();
                    System.out.println("ID:" + parsedLocation);
                    if (parsedLocation.contains("http")) {
                        parsedLocation = parsedLocation.replaceAll("mvp-it-", "").replaceAll("-it-mvp", "");
                        System.out.println("Cleaned: " + parsedLocation);
                        found = true;
                        break;
                    }
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (!found)
            JOptionPane.showMessageDialog(null, "Could not connect to online resource or link does not exist, defaulting to hardcoded file.");
        return parsedLocation;
    }

    /**
     * With getOnline false, extracts the bundled models archive from the jar into the cache
     * folder, unzips it, deletes the archive and lists the subfolders of models as model names,
     * setting tmpModelRepo to that folder. The online branch downloads the repository archive
     * instead and lists the cache folder's subfolders. A failed extraction is printed and yields
     * an empty list.
     */
    private List<String> getModels(boolean getOnline) {
        List<String> modelFiles = new ArrayList<>();
        File pluginsFolder = getCachedFolder();
        File unZippedModels = null;

        if (getOnline) {
            modelsRepoURL = getModelsRepoLocation();
            getOnlineResource(modelsRepoURL, CML.MODELS_REPO, pluginsFolder, true);

            if (pluginsFolder != null) {
                tmpModelRepo = pluginsFolder.getAbsolutePath();
                for (File model : pluginsFolder.listFiles()) {
                    if(model.isDirectory()) {
                        modelFiles.add(model.getName());
                    }
                }
            }
        } else {
            try {
                File zippedModels = getJarResource(modelsLocations, CML.MODELS_REPO, pluginsFolder,false, true);
                for(File file : pluginsFolder.listFiles()) {
                    System.out.println(file.getName());
                }
                UnzipUtility unzip = new UnzipUtility();
                unzip.unzip(zippedModels, pluginsFolder);
                zippedModels.delete();
                unZippedModels = new File(pluginsFolder, "models");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (unZippedModels != null) {
            tmpModelRepo = unZippedModels.getAbsolutePath();
            for (File model : unZippedModels.listFiles()) {
                if (model.isDirectory()) {
                    modelFiles.add(model.getName());
                }
            }
        }
        return modelFiles;
    }

    /**
     * Requires tmpModelRepo/selectedModel to exist, since listFiles returns null for a missing
     * folder.
     */
    private File getGeneListFile() {
        File tmpDir = new File(tmpModelRepo, selectedModel);
        return getGeneListFile(tmpDir);
    }

    /**
     * Returns the first CSV whose name contains CML.GENE_LIST in listFiles order, which the file
     * system decides, or null when none matches.
     */
    private File getGeneListFile(File dir) {
        for (File file : dir.listFiles()) {
            if (file.getName().endsWith(CML.CSV_EXTENSION) && file.getName().contains(CML.GENE_LIST)) {
                return file;
            }
        }
        return null;
    }

    private File getCellDictFile() {
        File tmpDir = new File(tmpModelRepo, selectedModel);
        return getCellDictFile(tmpDir);
    }

    /**
     * Same search as the gene list, matching CML.CELL_DICT instead; null when the folder holds no
     * such CSV.
     */
    private File getCellDictFile(File dir) {
        for (File file : dir.listFiles()){
            if (file.getName().endsWith(CML.CSV_EXTENSION) && file.getName().contains(CML.CELL_DICT)){
                return file;
            }
        }
        return null;
    }

    /**
     * Skips the first row as a header and returns the first column of every non-empty later row,
     * in file order; an unreadable file yields an empty list.
     */
    private List<String> getCellDictTypes(File cellDict){
        List<String> cellTypes = new ArrayList<>();
        CSVReader reader = null;
        try {
            reader = new CSVReader(new FileReader(cellDict));
            List<String[]> entries = reader.readAll();
            reader.close();

            for(int i = 1; i < entries.size(); i++) {
                String[] row = entries.get(i);
                if (row.length > 0){
                    cellTypes.add(row[0]);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cellTypes;
    }

    /**
     * Returns the first file in the selected model's folder ending with CML.H5 or CML.H5_CAPS, or
     * null.
     */
    private File getModelFile() {
        File dir = new File(tmpModelRepo, selectedModel);
        for (File file : dir.listFiles()){
            if (file.getName().endsWith(CML.H5) || file.getName().endsWith(CML.H5_CAPS)){
                return file;
            }
        }
        return null;
    }

    private File getModelFile(File dir) {
        for (File file : dir.listFiles()){
            if (file.getName().endsWith(CML.H5) || file.getName().endsWith(CML.H5_CAPS)){
                return file;
            }
        }
        return null;
    }

    /**
     * Reads the first column of every row of geneListFile with no header skipped, matching the
     * headerless list rewriteModelGenes writes.
     */
    private List<String> getModelGenes(){
        CSVReader reader = null;
        List<String> geneNames = new ArrayList<>();
        try {
            reader = new CSVReader(new FileReader(geneListFile));
            List<String[]> entries = reader.readAll();
            reader.close();

            for (int i = 0; i < entries.size(); i++) {
                String[] row = entries.get(i);
                if (row.length > 0) {
                    geneNames.add(row[0]);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return geneNames;
    }

    private List<String> getModelGenes(File modelGeneList){
        CSVReader reader = null;
        List<String> geneNames = new ArrayList<>();
        try {
            reader = new CSVReader(new FileReader(modelGeneList));
            List<String[]> entries = reader.readAll();
            reader.close();

            for (String[] row : entries) {
                if (row.length > 0) {
                    geneNames.add(row[0]);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return geneNames;
    }

    /**
     * Same read as the File overload but for a model named inside tmpModelRepo, as picked from the
     * combo box.
     */
    private List<String> getModelGenes(String modelName){
        CSVReader reader = null;
        List<String> geneNames = new ArrayList<>();
        File modelDir = new File(tmpModelRepo, modelName);
        File modelGeneList = getGeneListFile(modelDir);
        try {
            reader = new CSVReader(new FileReader(modelGeneList));
            List<String[]> entries = reader.readAll();
            reader.close();

            for (String[] row : entries) {
                if (row.length > 0) {
                    geneNames.add(row[0]);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return geneNames;
    }

    /**
     * Finds the row whose first cell equals CML.CELLID ignoring case, then for every later row
     * saves the original first cell and replaces it with Interim_0, Interim_1 and so on; rows
     * before that header are untouched. Example: IDs AAA, BBB become Interim_0, Interim_1 and the
     * method returns [AAA, BBB].
     */
    private List<String> getCellIDs(File dataFile){
        final CSVReader reader;
        List<String> cellIds = new ArrayList<>();
        try {
            reader = new CSVReader(new FileReader(dataFile));
            List<String[]> data = reader.readAll();
            reader.close();

            int count = 0;
            boolean start = false;
            for (String[] row  : data){
                if (row[0].equalsIgnoreCase(CML.CELLID)){
                    start = true;
                    continue;
                }
                if (start) {
                    cellIds.add(row[0]);
                    row[0] = "Interim_" + count;
                    count++;
                }
            }

            // The rewritten rows go to a sibling with .new.csv appended, and the field dataFile,
            // not this parameter, is pointed at it.
            File newDataFile = new File(dataFile.getAbsolutePath() + ".new.csv");
            this.dataFile = writeCSV(data, newDataFile).getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cellIds;
    }

    /**
     * Writes with comma separators, no quote character and newline line ends; the nested
     * try-with-resources closes the CSV writer before the file writer. Returns null after an
     * IOException.
     */
    private File writeCSV(List<String[]> data, File csvFile){
        try (Writer writer = new FileWriter(csvFile)) {
            try (CSVWriter csvWriter = new CSVWriter(writer, ',', '\0', '"', "\n");) {
                csvWriter.writeAll(data);
                if (csvFile.exists()) return csvFile;
            }
        }
        catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        return null;
    }

    /**
     * Reads the executable's results, restores the original IDs with replaceCellIDColumn and
     * writes a .new.csv sibling; after a read error the row list stays empty and an empty file is
     * written.
     */
    private File replaceCellIDInFile(List<String> cellIds, File replaceFile){
        CSVReader readerReplace;
        List<String[]> data = new ArrayList<>();

        try {
            readerReplace = new CSVReader(new FileReader(replaceFile));
            data = readerReplace.readAll();
            readerReplace.close();

            data = replaceCellIDColumn(cellIds, data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File replaceFileNew = new File(replaceFile.getAbsolutePath() + ".new.csv");
        return writeCSV(data, replaceFileNew);
    }

    /**
     * Inverse of getCellIDs: after the CML.CELLID header row, the nth row receives the nth saved
     * ID, so the results must list cells in the same order as the exported sample and not
     * outnumber them.
     */
    private List<String[]> replaceCellIDColumn(List<String> cellIds, List<String[]> data){
        int count = 0;
        boolean start = false;
        for (String[] row  : data){
            if (row[0].equalsIgnoreCase(CML.CELLID)){
                start = true;
                continue;
            }
            if (start) {
                row[0] = cellIds.get(count);
                count++;
            }
        }
        return data;
    }

    /**
     * Returns the list positions of the sample genes the model names, e.g. genes [A, B, C] with
     * model genes [C, A] give 0 and 2. The indices come from a HashMap's values, so their order is
     * not fixed, and a gene listed twice keeps its last position.
     */
    private int[] getSelectedIndices(List<String> genes, String modelName){
        HashMap<String, Integer> selectedMap = new HashMap<>();
        List<String> geneList = getModelGenes(modelName);
        int[] selectedIndicies;
        int index = 0;

        for (String gene : genes){
            if (geneList.contains(gene))
                selectedMap.put(gene, index);
            index++;
        }

        selectedIndicies = new int[selectedMap.values().size()];
        int counter = 0;
        for (int val : selectedMap.values()){
            selectedIndicies[counter] = val;
            counter++;
        }
        return selectedIndicies;
    }

    /**
     * Parses name,integer rows, skipping a header whose first cell equals CML.CELL_TYPE, into the
     * shared classMap without clearing it. A read or parse error, such as a one-column row or a
     * non-integer code, returns false; otherwise it returns true whenever classMap ends up
     * non-empty, which can include entries from earlier reads.
     */
    private boolean readClasses(File dictFile, boolean truth){
        CSVReader reader;

        try {
            reader = new CSVReader(new FileReader(dictFile));
            List<String[]> entries = reader.readAll();
            reader.close();

            for (String[] array  : entries){
                String classname = array[0];
                String classindex = array[1];

                if (CML.CELL_TYPE.equalsIgnoreCase(classname))  continue;
                Integer index = Integer.parseInt(classindex);
                classMap.put(classname, index);
            }
            if (classMap.isEmpty()) return false;
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the dictionary at cellDictFile into classMap the same way, printing errors;
     * invokeAlgorithm calls it right before addGatingML.
     */
    private boolean readClasses(File outputFolder) {
        CSVReader reader;

        //Read in the cell type dictionary
        File dictFile = new File(cellDictFile);
        try {
            reader = new CSVReader(new FileReader(dictFile));
            List<String[]> entries = reader.readAll();
            reader.close();

            for (String[] array  : entries){
                String classname = array[0];
                String classindex = array[1];

                if (CML.CELL_TYPE.equalsIgnoreCase(classname))  continue;
                Integer index = Integer.parseInt(classindex);
                classMap.put(classname, index);
            }

            if (classMap.isEmpty()) return false;
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Expands the results to one row per event, has PythonFlowCalculator derive a parameter file
     * from them, and registers that file as a cluster parameter named CML.PLUGIN; any failure
     * returns early, leaving the results without a cluster parameter.
     */
    private void mergeCSVFile(SElement fcmlQueryElement, ExternalAlgorithmResults results, File classificationResults, File sampleFile, File outputFolder) {
        File restFile = null;
        try {
            restFile = generateDerivedParameterCSVFile(fcmlQueryElement, results, classificationResults, sampleFile, getName(), outputFolder.getAbsolutePath(), 0.0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (restFile == null)
            return;
        FJFileRef csvFile = null;
        try {
            csvFile = FJFileRefFactory.make(restFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        int numExport = FJPluginHelper.getNumTotalEvents(fcmlQueryElement);
        String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
        PythonFlowCalculator cal = new PythonFlowCalculator();
        FJFileRef retFile = null;
        try {
            retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport, sampleName, outputFolder.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        PluginHelper.createClusterParameter(results, CML.PLUGIN, retFile.getLocalFile());
    }

    /**
     * Aligns plugin output rows to the sample's event numbers so the output has one row per event,
     * with filler rows of noVal where the plugin gave no row. The first output column is the event
     * number taken from the sample's EventNumberDP column.
     */
    private static File generateDerivedParameterCSVFile(SElement fcmlElem, ExternalAlgorithmResults algorithmResults, File pluginCSVFile, File sampleCSVFile, String pluginName, String outputFolder, double noVal) throws IOException {

        if (!pluginCSVFile.exists() || !sampleCSVFile.exists()) {
            return null;
        }

        // An .fcs export has no CSV rows to align, so an error message is set on the results
        // instead.
        if (sampleCSVFile.getName().endsWith(".fcs")) {
            algorithmResults.setErrorMessage("The Population Plugin must specify CSV for the useExportType to create cluster parameters.");
            return null;
        }

        SElement externalPopNodeElement = PluginHelper.getExternalPopNodeElement(fcmlElem);
        if (externalPopNodeElement == null) {
            return null;
        }

        //Num events
        int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);

        //Open sample CSV file
        BufferedReader sampleCSVFileReader = new BufferedReader(new FileReader(sampleCSVFile));
        String sampleCSVLine = sampleCSVFileReader.readLine();

        //Find event number column
        int eventNumColumnIndex = -1;
        int colCt = 0;
        StringTokenizer tokenizer = new StringTokenizer(sampleCSVLine, ",");

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            // The column is matched by substring, so any header containing EventNumberDP counts,
            // and the last match wins.
            if (token.contains("EventNumberDP")) {
                eventNumColumnIndex = colCt;
            }
            colCt++;
        }

        //Open the plugin output file
        BufferedReader pluginCSVFileReader = new BufferedReader(new FileReader(pluginCSVFile));
        String pluginCSVLine = pluginCSVFileReader.readLine();

        //Find the number of columns in the plugin output file
        colCt = 0;
        // Builds the filler row: one noVal for the event column plus one per plugin column, e.g.
        // two plugin columns and noVal 0.0 give " 0.0,0.0,0.0" once the trailing comma is
        // stripped.
        tokenizer = new StringTokenizer(pluginCSVLine, ",");
        //First line of event info will be event number.
        String noEventLine = " " + noVal + ",";

        while (tokenizer.hasMoreTokens()) {
            //Plugin output parameters.
            noEventLine = noEventLine + noVal + ",";
            tokenizer.nextToken();
            colCt++;
        }

        //Ensure line doesn't end with comma
        if (noEventLine.endsWith(",")) {
            noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
        }
        noEventLine = noEventLine + "\n";

        //Prepare to create a CSV file
        //Try and be smart about path, strip the last subsample.
        String pathString = externalPopNodeElement.getString("path");

        // The node path minus its last element, joined with dots after a leading space, prefixes
        // the file name, e.g. path [A, B, C] gives " A.B.".
        List<String> paths = StringUtil.stringToPath(pathString);
        //Copy so as not to edit fcmlElem
        paths = new ArrayList<>(paths);
        if (paths.size() > 1) {
            paths.remove(paths.size() - 1);
        }

        pathString = " ";
        for (String p : paths) {
            pathString += p + ".";

        }

        //Sample path
        String sampleName = FJPluginHelper.getSampleName(fcmlElem);
        if (sampleName.endsWith(".fcs")) {
            sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
        }
        // .txt and .csv have the same length, so one cut strips either.
        if (sampleName.endsWith(".csv") || sampleName.endsWith(".txt")) {
            sampleName = sampleName.substring(0, sampleName.length() - ".csv".length());
        }
        // E.g. sample s1.csv at path [A, B, C] writes " A.B.s1.EPA.csv" into outputFolder.
        String outFileName = pathString + sampleName + ".EPA" + ".csv";
        File outFile = new File(outputFolder, outFileName);

        //Open for output
        Writer output = new BufferedWriter(new FileWriter(outFile));

        //Iterate over event numbers in sample CSV
        int ct = 0;
        int eventNum = 0;

        //copy in first line, and add the space
        output.write("EventNumberDP" + "," + pluginCSVLine + "\n");
        // Sample and plugin rows are read in lockstep and the loop stops when either ends, so the
        // nth plugin row must belong to the nth exported event.
        while ((sampleCSVLine = sampleCSVFileReader.readLine()) != null) {

            if ((pluginCSVLine = pluginCSVFileReader.readLine()) == null) {
                break;
            }

            tokenizer = new StringTokenizer(sampleCSVLine, ",");
            colCt = 0;
            String line = " ";

            //Parse out event number
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();

                if (colCt == eventNumColumnIndex) {
                    eventNum = (int) ParseUtil.getDouble(token);
                    line += eventNum + ",";
                }
                colCt++;
            }

            //Stop at a negative event number.
            if (eventNum < 0) {
                break;
            }

            //Not at eventNum, write rows until eventNum or max-1 is reached.
            while (ct < eventNum - 1 && ct < numEvents) {
                // Fills the gap before this event so its row lands at position eventNum: events 1,
                // 2, 5 leave ct at 2 before event 5, so two filler rows are written (ct 2 and 3)
                // and event 5 becomes the fifth data row. Filling never passes numEvents.
                output.write(noEventLine);
                ct++;
            }

            // The event number is prefixed, so each data row has one more column than the plugin
            // row, matching the EventNumberDP header column.
            line += pluginCSVLine;

            output.write(line);
            output.write("\n");
            ct++;
        }

        //At end, fill out more lines if necessary.
        while (ct < numEvents) {
            // Pads the tail so the file has at least numEvents data rows, matching the
            // population's event count.
            ct++;
            output.write(noEventLine);
        }

        //Cleanup
        pluginCSVFileReader.close();
        sampleCSVFileReader.close();

        output.close();

        return outFile;
    }

    /**
     * Each prefix is concatenated directly with its value into one argument, e.g. CML.INPUT
     * followed by the data path. Normalization and the CML.ISSEQGEQ marker are added only when
     * they apply; CML.VERBOSE is always sent.
     */
    private List<String> getArguments() {
        List<String> args = new ArrayList<>();

        args.add(CML.INPUT + dataFile);
        args.add(CML.OUTPUT + outputFile);
        args.add(CML.MODEL + modelFile);
        args.add(CML.GENE_LIST_CML + geneListFile);
        args.add(CML.CELL_DICT_CML + cellDictFile);
        args.add(CML.CONFUSION_MATRIX_FILE_CML + confusionMatrixFile);
        args.add(CML.CUTOFF_DICT_FILE_CML + cutoffDictFile);
        args.add(CML.RUNID + runID);
        if (normalize) args.add(CML.NORMALIZE);
        if (isSeqGeq()) args.add(CML.ISSEQGEQ);
        args.add(CML.VERBOSE);
        return args;
    }

    //Extracts the classifier executable from the jar and returns it
    private File getClassifierExecutable(File outputFolder) {
        // UNIX hosts get the executable named by macExecutable, marked executable; every other
        // host gets the Windows one. An extraction failure is swallowed and null is returned.
        File scriptFile = null;

        if (CMLFlowCalculator.isUNIX()) {
            try {
                scriptFile =  getJarResource(macExecutableLocation, macExecutable, outputFolder, true, false);
            } catch (Exception e) {
            }
        } else {
            try {
                scriptFile = getJarResource(winExecutableLocation, winExecutable, outputFolder, false, false);
            } catch (Exception e) {

            }
        }
        return scriptFile;
    }

    //Fetch resource from jar file
    private File getJarResource(String resourceName, String newName, File outputFolder, boolean setExecutable, boolean unzip) throws Exception {
        // Copies a classpath resource into outputFolder under newName in 4096-byte chunks, closing
        // both streams in finally; a missing resource throws with ERR.JAR_DN_CONTAIN_RESOURCE.
        InputStream stream = null;
        OutputStream resStreamOut = null;

        System.out.println("Fetching Jar: " + resourceName + " to  " + outputFolder.getAbsolutePath());
        File outFile;
        try {
            stream = ClassyDL.class.getResourceAsStream(resourceName);
            if(stream == null) {
                throw new Exception(ERR.JAR_DN_CONTAIN_RESOURCE);
            }

            int readBytes;
            byte[] buffer = new byte[4096];
            outFile = new File(outputFolder, newName);
            resStreamOut = new FileOutputStream(outFile);

            while ((readBytes = stream.read(buffer)) > 0) {
                resStreamOut.write(buffer, 0, readBytes);
            }
        } catch (Exception ex) {
            System.out.println("Exception at getting resource: " + resourceName);
            throw ex;
        } finally {
            if (resStreamOut != null) {
                resStreamOut.close();
            }

            if (stream != null) {
                stream.close();
            }
        }

        // The executable bit is needed for the UNIX launch, since the file is run directly rather
        // than through a shell.
        if (setExecutable) outFile.setExecutable(true);

        return outFile;
    }

    // Fetch resource from a URL
    private File getOnlineResource(String resourceLocation, String newName, File outputFolder, boolean unzip) {

        // Downloads through commons-io with connect and read timeouts of 10000 ms each; an invalid
        // URL or failed copy returns null. With unzip set, the archive is extracted into
        // outputFolder, deleted, the folder is opened in the desktop file browser, and the file
        // from ZipUtils.extract is returned.
        System.out.println("Fetching URL: " + resourceLocation + " to  " + outputFolder.getAbsolutePath());
        File outFile = new File(outputFolder, newName);

        // Use Apache copy to file
        URL url = null;
        try {
            url = new URL(resourceLocation);
        } catch (MalformedURLException e) {
            System.out.println("URL was invalid " + url);
            return null;
        }
        try {
            FileUtils.copyURLToFile(url, outFile, 10000, 10000);
        } catch (IOException e) {
            System.out.println("Could not copy online file to folder");
            return null;
        }

        if (unzip) {
            File newOutFile = ZipUtils.extract(outFile, outputFolder);
            outFile.delete();
            try {
                Desktop.getDesktop().open(outputFolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return newOutFile;
        }
        return outFile;

    }

    //UNIX Executable
    private File executeUNIX(File executableFile, List<String> arguments){
        try {
            List<String> command = new ArrayList<>();
            command.add(executableFile.getAbsolutePath());
            command.addAll(arguments);
            String[] cmd = command.toArray(new String[0]);

            if(debug) {
                for (int i = 0; i < cmd.length; i++) {
                    System.out.print(cmd[i] + " ");
                }
                System.out.println(" ");
                System.out.println("Start executing script");
            }
            // Standard error is merged into standard output and the loop drains it until the
            // process closes it, so the child cannot stall on a full pipe; waitFor then blocks the
            // calling thread until exit. The exit code is not inspected.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                if (debug) System.out.println(s);
            }
            p.waitFor();

        } catch (IOException | InterruptedException e) {
            System.err.println("Exception when executing ClassyDL Unix Executable");
            System.out.println(e);
        }

        if (debug)
            System.out.println(MSG.END_SCRIPT);
        else
            executableFile.delete();
        // The caller ignores the returned file and checks for the results file instead.
        return new File(dataFile);
    }

    //Windows Executable
    private boolean executeCMDsWindows(File executableFile, List<String> arguments){
        // Same launch as executeUNIX, except output is printed even without debug and the
        // executable is not deleted here; false is returned on every path and the caller ignores
        // it.
        System.out.println("Startup execute in Windows");

        try{
            List<String> command = new ArrayList<>();
            command.add(executableFile.getAbsolutePath());
            command.addAll(arguments);
            String[] cmd = command.toArray(new String[0]);

            if(debug) {
                for (int i = 0; i < cmd.length; i++) {
                    System.out.print(cmd[i] + " ");
                }
                System.out.println(" ");
                System.out.println("Start executing script");
            }

            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while((line = inStreamReader.readLine()) != null){
                System.out.println(line);
            }
            process.waitFor();
        }catch (IOException e) {
            System.out.println("Exception when executing Executable");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (debug)
            System.out.println(MSG.END_SCRIPT);

        return false;
    }

    //Builds Gating-ML with one range gate per cell type
    public static void addGatingML(ExternalAlgorithmResults result){
        // Builds one rectangle gate per class on the static parameterName, spanning the class code
        // plus or minus 0.4, e.g. code 3 gives 2.6 to 3.4, so distinct integer codes never share a
        // gate.
        SElement gate = new SElement("gating:Gating-ML");

        // Unknown is added to the shared classMap with code 0, so it gets a gate too and stays in
        // the map afterwards.
        classMap.put("Unknown", 0);
        for (String className  : classMap.keySet()){
            Integer index = classMap.get(className);

            SElement rangeGateElem = new SElement("gating:RectangleGate");
            rangeGateElem.setString("gating:id", className);
            gate.addContent(rangeGateElem);

            SElement dimElem = new SElement("gating:dimension");
            dimElem.setDouble("gating:min", index - .4);
            dimElem.setDouble("gating:max", index + .4);
            rangeGateElem.addContent(dimElem);

            SElement fcsDimElem = new SElement("data-type:fcs-dimension");
            fcsDimElem.setString("data-type:name", parameterName);
            dimElem.addContent(fcsDimElem);
        }
        result.setGatingML(gate.toString());
    }

    /**
     * Case-insensitive match of the host application's name against seqgeq; false when no
     * application instance exists or it reports no name.
     */
    public static boolean isSeqGeq() {
        if (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null && FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq")) {
            return true;
        }
        return false;
    }
}
