/*
 * Runs the main report-builder window: a table of records backed by a DefaultTableModel and a
 * DataTable, with menus, a quick-action sidebar, macro buttons and, outside the system UI, a
 * custom title bar and footer. The constructor reads gui.properties, builds every menu and wires
 * nearly all behaviour as listeners that share the table, its model, one TableRowSorter and one
 * UndoManager. openFile loads a .db directly or decrypts a .pdb into a temporary database first,
 * and saveFile reverses that path. Settings live in guiProperties and reach disk only after
 * setProperty marks them changed.
 */
package solnotra.etraxion.reporting;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.RecentFilesManager;
import solnotra.etraxion.FileWatcherThread;
import solnotra.etraxion.eTraxion;
import solnotra.macOS;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfContextMenu;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbar;
import solnotra.ui.components.BalfSearchBox;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.dialogs.BalfPropertiesManager;
import solnotra.ui.dialogs.OutputViewer;
import solnotra.ui.windows.BalfWindow;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.editor.ZPEChangelogDialog;
import solnotra.zpe.gui.ZPEMacroInterface;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class ReportBuilderMain extends BalfWindow {

  /**
   * Static, so it is shared by every window of this class; each click on Show Output Viewer wraps
   * it in a new OutputViewer.
   */
  private static final List<String> outputLines = new ArrayList<>();
  /**
   * Replaced by a fresh viewer on each Show Output Viewer click, so only the latest one is held.
   */
  static OutputViewer outputViewer;
  /**
   * Read by updateReporter: while it is checked, moving onto a cell whose editor is a MapComboBox
   * opens or refreshes the MapViewSelector.
   */
  final BalfMenuBar.CheckBoxMenuItem showMapPreview;
  private final BalfMenuBar menuBar;
  /**
   * The one undo history for cell edits, column deletions and entry removals. The Edit menu and
   * the table's Cmd/Ctrl+Z and Y bindings both drive it, and updateUndoMenuItem mirrors its state
   * in the menu labels.
   */
  private final UndoManager undoManager = new UndoManager();
  private final DataTable table;
  /**
   * Backing model of table. The undo listener and the add and remove entry actions work in its
   * model row and column indexes, which differ from view indexes once rows are sorted or filtered.
   */
  private final DefaultTableModel tableModel;
  private final BalfMenuBar.CheckBoxMenuItem darkModeItem;
  private final BalfContextMenu.MenuItem hideColumnContextItem;
  /**
   * Left non-final and package-visible, so updateUndoMenuItem checks it and redoMenuItem for null
   * before using them.
   */
  BalfMenuBar.MenuItem undoMenuItem;
  BalfMenuBar.MenuItem redoMenuItem;
  private final BalfMenuBar.MenuItem cutItem;
  private final BalfMenuBar.MenuItem copyItem;
  private final BalfMenuBar.MenuItem duplicateUpMenuItem;
  private final BalfMenuBar.MenuItem duplicateDownMenuItem;
  private final BalfContextMenu.MenuItem cutItemContextItem;
  private final BalfContextMenu.MenuItem copyItemContextItem;
  private final BalfMenuBar.MenuItem hideColumnItem;
  private final BalfMenuBar.MenuItem showAllHiddenColumnsItem;

  RecentFilesManager recentFilesManager;
  /**
   * Path of the last file opened or saved; null at start and after New. saveFile compares the save
   * path with it to choose the last argument it passes when writing cells.
   */
  String currentFile = null;
  Color borderColor = new Color(30, 60, 80);
  /**
   * Created on the first map preview and then reused; afterwards it is only given new options,
   * shown and hidden.
   */
  MapViewSelector floatingOptionsWindow;
  /**
   * The single ReportView opened by openReportView; once it is set, updateReporter refreshes its
   * text on every selection change.
   */
  ReportView linkedReporter = null;
  final ImageIcon logoFull;
  final ImageIcon logoMain;
  /**
   * Report template text, empty until it is loaded from a database setting or a configuration
   * file. generateReports, openReportView and updateReporter pass it to ReportGenerator, and
   * saveFile writes it back as the template setting.
   */
  String template = "";
  BalfMenuBar.Menu fileMenu;
  BalfMenuBar.Menu recentFiles;
  Properties guiProperties;
  /**
   * Gate for saveGUISettings: nothing is written while it is false. setProperty sets it, as does
   * the constructor when the properties file is missing.
   */
  boolean propertiesChanged = false;
  BalfScrollbar scrollPane;
  BalfMenuBar.CheckBoxMenuItem useMacMenuBarMenuItem;
  /**
   * False until the constructor reads USE_MAC_MENUBAR; it decides between the native JMenuBar and
   * the menu drawn inside the window.
   */
  boolean useMacMenuBar;
  /**
   * Null means saves are plain .db files. It is set by Password Protect when confirmed or by
   * opening a .pdb, and nothing here sets it back to null, so later saves stay protected.
   */
  private String password;
  /**
   * Macro name to macro code. Its keys match the text of the buttons in sidebarMacroButtons, and
   * saveFile writes the whole map with saveMacros.
   */
  HashMap<String, String> macros = new HashMap<>();
  BalfPanel sidebarMacroContainer;
  BalfPanel sidebarMacroButtons;
  /**
   * Where a chosen theme is saved; the constructor loads it at start if the file is present, and
   * removing the theme deletes it.
   */
  String themePath = eTraxion.INSTALL_PATH + "theme.blt";

  @Override
  public String toString() {
    // Reports only whether the window is displayable, as the string true or false.
    return "" + isDisplayable();
  }

  /**
   * Builds the whole window in one pass. Properties are read first because later steps (system UI,
   * dark mode, Mac menu bar, row and column highlight) depend on them, and the menu items exist
   * before the table so the listeners wired afterwards can capture both. startUndoService runs
   * near the end, once tableModel and the undo and redo items it updates exist.
   */
  public ReportBuilderMain(int rounding) {
    super("eTraxion :: Report Builder", rounding, new Color(40, 75, 99),
        Color.white,
        new ImageIcon(eTraxion.standardIcon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));
    String path = eTraxion.INSTALL_PATH + "gui.properties";
    File f = new File(path);

    // A missing file is written as an empty properties file; propertiesChanged is set first
    // because saveGUISettings writes nothing without it.
    if (!f.exists()) {
      propertiesChanged = true;
      saveGUISettings(new Properties());
    }

    try {
      // A failed read falls back to empty Properties, so every containsKey check below is false
      // and each setting keeps its default.
      guiProperties = HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties");
    } catch (IOException ignored) {
      guiProperties = new Properties();
    }

    boolean useSystemUi;
    // Only the exact text true enables the system UI; any other value, or no key at all, keeps the
    // custom window.
    if (guiProperties.containsKey("USE_SYSTEM_UI")) {
      useSystemUi = guiProperties.get("USE_SYSTEM_UI").toString().equals("true");
    } else {
      useSystemUi = false;
    }

    if (HelperFunctions.isMac() && useMacMenuBar) {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
    }

    // initialise runs only for the custom UI; the title bar, footer and title-bar buttons below
    // are touched only under the same test.
    if (!useSystemUi) {
      initialise();
    }

    setTitle("eTraxion :: Report Builder");

    menuBar = new BalfMenuBar(new Color(40, 75, 99), Color.white);
    fileMenu = new BalfMenuBar.Menu("File", menuBar);
    recentFiles = new BalfMenuBar.Menu("Recent files", menuBar);

    getContentPane().setBackground(borderColor);
    getContentPane().setMinimumSize(new Dimension(600, 400));
    if (guiProperties.containsKey("USE_MAC_MENUBAR")) {
      // As with USE_SYSTEM_UI, only the text true counts; an absent key leaves the field false.
      useMacMenuBar = guiProperties.get("USE_MAC_MENUBAR").toString().equals("true");
    }

    // On a Mac with the native menu bar the menu is converted to a JMenuBar; otherwise it stays
    // inside the window with its own pane colour.
    if (HelperFunctions.isMac() && useMacMenuBar) {
      System.setProperty("apple.laf.useScreenMenuBar", "true");

      JMenuBar newMenu = menuBar.toJMenuBar();
      setJMenuBar(newMenu);
    } else {
      setMenu(menuBar);
      getMenu().setPaneColour(new Color(17, 127, 251));
    }

    if (!useSystemUi) {
      setTitleBarText("Untitled");

      // A double click opens the folder holding the current file and does nothing before a file is
      // opened or saved; any other click count opens the rename dialog, and a null answer leaves
      // the label as it is.
      getTitleBar().setTitleBarLabelListener(e -> {
        if (e.getClickCount() == 2) {
          if (currentFile != null) {
            File folder = new File(currentFile).getParentFile();
            if (Desktop.isDesktopSupported()) {
              try {
                Desktop.getDesktop().open(folder);
              } catch (IOException ignored) {
              }
            }
          }
        } else {
          String renamed = RenameReport.showRenameDialog(this, getTitleBar().getLabelText());
          if (renamed != null) {
            getTitleBar().setLabelText(renamed);
          }
        }
      });

      // closeUp runs before exit so the window size, position and maximised state reach
      // gui.properties.
      getTitleBar().setCloseListener(e -> {

        closeUp();
        System.exit(0);
      });
    }

    URL imagePath = ReportBuilderMain.class.getResource("/files/etraxion_logo_big.png");
    assert imagePath != null;
    // Both logos come from the same image: logoFull is scaled to 200 by 99 for the About box,
    // logoMain to 200 by 200 for the changelog and properties dialogs. The asserts are only
    // checked when assertions are enabled.
    logoFull = new ImageIcon(new ImageIcon(imagePath).getImage().getScaledInstance(200, 99, Image.SCALE_SMOOTH));

    URL imagePath2 = ReportBuilderMain.class.getResource("/files/etraxion_logo_big.png");
    assert imagePath2 != null;
    logoMain = new ImageIcon(new ImageIcon(imagePath2).getImage().getScaledInstance(200, 200, Image.SCALE_SMOOTH));

    if (HelperFunctions.isMac()) {
      setIconImage(eTraxion.macIcon.getImage());
    } else {
      setIconImage(eTraxion.standardIcon.getImage());
    }

    try {
      // Taskbar support varies by platform and setting its icon can throw; any failure just leaves
      // the taskbar icon as it was.
      if (Taskbar.isTaskbarSupported()) {
        Taskbar taskbar = Taskbar.getTaskbar();
        if (HelperFunctions.isMac()) {
          taskbar.setIconImage(eTraxion.macIcon.getImage());
        } else {
          taskbar.setIconImage(eTraxion.standardIcon.getImage());
        }
      }
    } catch (Exception ignored) {
    }

    try {
      // Any failure here is ignored and the current look and feel stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      UIManager.put("swing.aatext", Boolean.TRUE);
      System.setProperty("awt.useSystemAAFontSettings", "on");
    } catch (Exception ignored) {
    }

    // The platform's menu shortcut mask, Cmd on macOS and Ctrl elsewhere; the accelerators and
    // table key bindings below build on it.
    int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    setSize(800, 600);
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setLocationRelativeTo(null);

    // DARK_MODE true turns dark mode on, system follows HelperFunctions.isDarkMode, and anything
    // else turns it off. Without the key, or with the system UI, the manager is left as it is.
    if (guiProperties.containsKey("DARK_MODE") && !useSystemUi) {
      if (guiProperties.get("DARK_MODE").equals("true")) {
        switchOnDarkMode();
      } else if (guiProperties.get("DARK_MODE").equals("system") && HelperFunctions.isDarkMode()) {
        switchOnDarkMode();
      } else {
        switchOffDarkMode();
      }
    }

    readStandardProperties(guiProperties);

    BalfMenuBar.MenuItem newItem = new BalfMenuBar.MenuItem("New", menuBar);
    newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));

    BalfMenuBar.MenuItem openItem = new BalfMenuBar.MenuItem("Open", menuBar);
    openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));

    BalfMenuBar.MenuItem importDataFromCsv = new BalfMenuBar.MenuItem("Import Data from CSV", menuBar);
    BalfMenuBar.MenuItem importStructureFromConfigurationFile = new BalfMenuBar.MenuItem(
        "Import Columns from Configuration File", menuBar);
    BalfMenuBar.MenuItem importStructureFromExistingDatabaseFile = new BalfMenuBar.MenuItem(
        "Import Structure from Existing Database File", menuBar);
    BalfMenuBar.MenuItem saveAsItem = new BalfMenuBar.MenuItem("Save As", menuBar);
    saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));

    BalfMenuBar.MenuItem exportDataToCsv = new BalfMenuBar.MenuItem("Export Data to CSV", menuBar);
    exportDataToCsv.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, modifierKey));
    BalfMenuBar.MenuItem exportStructureToConfigurationFile = new BalfMenuBar.MenuItem(
        "Export Columns to Configuration File", menuBar);
    BalfMenuBar.MenuItem passwordProtect = new BalfMenuBar.MenuItem("Password Protect", menuBar);
    BalfMenuBar.MenuItem editeTraxionProperties = new BalfMenuBar.MenuItem("Edit eTraxion Properties", menuBar);
    BalfMenuBar.MenuItem exitItem = new BalfMenuBar.MenuItem("Exit", menuBar);
    // Quit follows platform habit: Cmd+Q on a Mac, Alt+F4 elsewhere.
    if (HelperFunctions.isMac()) {
      exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, modifierKey));
    } else {
      exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK));
    }

    recentFilesManager = new RecentFilesManager(eTraxion.INSTALL_PATH + "/etraxion.props", "eTraxion");

    BalfMenuBar.Menu importMenu = new BalfMenuBar.Menu("Import", menuBar);
    importMenu.add(importDataFromCsv);
    importMenu.add(importStructureFromConfigurationFile);
    importMenu.add(importStructureFromExistingDatabaseFile);

    BalfMenuBar.Menu exportMenu = new BalfMenuBar.Menu("Export", menuBar);
    exportMenu.add(exportDataToCsv);
    exportMenu.add(exportStructureToConfigurationFile);

    fileMenu.add(newItem);
    fileMenu.add(new BalfMenuBar.Separator(menuBar));
    fileMenu.add(openItem);
    fileMenu.add(recentFiles);
    fileMenu.add(importMenu);
    fileMenu.add(new BalfMenuBar.Separator(menuBar));
    fileMenu.add(saveAsItem);
    fileMenu.add(exportMenu);
    fileMenu.add(new BalfMenuBar.Separator(menuBar));
    fileMenu.add(passwordProtect);
    fileMenu.add(new BalfMenuBar.Separator(menuBar));
    fileMenu.add(editeTraxionProperties);
    fileMenu.add(new BalfMenuBar.Separator(menuBar));
    fileMenu.add(exitItem);

    menuBar.add(fileMenu);

    // Needs both recentFiles and recentFilesManager, so it runs only after both exist.
    updateRecentFiles();

    ////// edit menu

    BalfMenuBar.Menu editMenu = new BalfMenuBar.Menu("Edit", menuBar);
    undoMenuItem = new BalfMenuBar.MenuItem("Undo", menuBar);
    undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifierKey));

    redoMenuItem = new BalfMenuBar.MenuItem("Redo", menuBar);
    redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifierKey));

    cutItem = new BalfMenuBar.MenuItem("Cut", menuBar);
    cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));

    copyItem = new BalfMenuBar.MenuItem("Copy", menuBar);
    copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));

    BalfMenuBar.MenuItem pasteItem = new BalfMenuBar.MenuItem("Paste", menuBar);
    pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));

    BalfMenuBar.MenuItem findItem = new BalfMenuBar.MenuItem("Find", menuBar);
    findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, modifierKey));

    editMenu.add(undoMenuItem);
    editMenu.add(redoMenuItem);
    editMenu.add(new BalfMenuBar.Separator(menuBar));
    editMenu.add(cutItem);
    editMenu.add(copyItem);
    editMenu.add(pasteItem);
    editMenu.add(new BalfMenuBar.Separator(menuBar));
    editMenu.add(findItem);
    menuBar.add(editMenu);

    ////// view menu

    BalfMenuBar.Menu viewMenu = new BalfMenuBar.Menu("View", menuBar);
    BalfMenuBar.CheckBoxMenuItem showRowSelection = new BalfMenuBar.CheckBoxMenuItem("Show Row Selection", menuBar);
    BalfMenuBar.CheckBoxMenuItem showColumnSelection = new BalfMenuBar.CheckBoxMenuItem("Show Column Selection",
        menuBar);
    showMapPreview = new BalfMenuBar.CheckBoxMenuItem("Show Map Previews", menuBar);
    darkModeItem = new BalfMenuBar.CheckBoxMenuItem("Dark Mode", menuBar);
    // Reads the manager after the DARK_MODE handling above, so the check mark matches the state at
    // start.
    if (BalfLafManager.getInstance().isDarkModeEnabled()) {
      darkModeItem.setSelected(true);
    }
    BalfMenuBar.CheckBoxMenuItem useSystemUIMenuItem = new BalfMenuBar.CheckBoxMenuItem("Use System UI", menuBar);
    if (useSystemUi) {
      useSystemUIMenuItem.setSelected(true);
    }
    BalfMenuBar.MenuItem chooseATheme = new BalfMenuBar.MenuItem("Choose a Theme", menuBar);
    hideColumnItem = new BalfMenuBar.MenuItem("Hide Column(s)", menuBar);
    // Cmd/Ctrl+Shift+H; it stays disabled until the column selection listener sees at least one
    // selected column.
    hideColumnItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, modifierKey | KeyEvent.SHIFT_DOWN_MASK));
    hideColumnItem.setEnabled(false);
    showAllHiddenColumnsItem = new BalfMenuBar.MenuItem("Show All Hidden Column(s)", menuBar);
    // Enabled only after a hide, and disabled again by openFile.
    showAllHiddenColumnsItem.setEnabled(false);

    BalfMenuBar.MenuItem filterMenu = new BalfMenuBar.MenuItem("Filter", menuBar);

    viewMenu.add(showRowSelection);
    viewMenu.add(showColumnSelection);
    viewMenu.add(new BalfMenuBar.Separator(menuBar));
    viewMenu.add(showMapPreview);
    viewMenu.add(new BalfMenuBar.Separator(menuBar));
    // Dark mode and theme choices belong to the custom UI, so they are left out when the system UI
    // is in use.
    if (!useSystemUi) {
      viewMenu.add(darkModeItem);
    }
    viewMenu.add(useSystemUIMenuItem);
    if (!useSystemUi) {
      viewMenu.add(chooseATheme);
    }
    // The Mac menu bar item exists only on a Mac; elsewhere the field stays null, which is why its
    // listener further down sits behind the same test.
    if (HelperFunctions.isMac()) {
      useMacMenuBarMenuItem = new BalfMenuBar.CheckBoxMenuItem("Use Mac Menubar", menuBar);
      if (useMacMenuBar) {
        useMacMenuBarMenuItem.setSelected(true);
      }
    }
    if (HelperFunctions.isMac()) {
      viewMenu.add(useMacMenuBarMenuItem);
    }
    viewMenu.add(new BalfMenuBar.Separator(menuBar));
    viewMenu.add(hideColumnItem);
    viewMenu.add(showAllHiddenColumnsItem);
    viewMenu.add(new BalfMenuBar.Separator(menuBar));
    viewMenu.add(filterMenu);
    menuBar.add(viewMenu);

    // reporting menu

    BalfMenuBar.Menu reporting = new BalfMenuBar.Menu("Reporting", menuBar);
    BalfMenuBar.MenuItem openReportTemplateItem = new BalfMenuBar.MenuItem(
        "Open Report Template Editor", menuBar);
    BalfMenuBar.MenuItem generateAllReportItem = new BalfMenuBar.MenuItem("Generate List of Reports", menuBar);
    generateAllReportItem.setToolTipText(
        "Generate all reports. Use this feature to generate a single list of everyone's reports.");
    BalfMenuBar.MenuItem mailMergeReports = new BalfMenuBar.MenuItem("Mail Merge Reports", menuBar);
    mailMergeReports.setToolTipText(
        "Create a mail merge of reports. Use this feature to generate an individual report for each person.");
    BalfMenuBar.MenuItem openReportView = new BalfMenuBar.MenuItem("Open Report View", menuBar);

    reporting.add(openReportTemplateItem);
    reporting.add(generateAllReportItem);
    reporting.add(new BalfMenuBar.Separator(menuBar));
    reporting.add(mailMergeReports);
    reporting.add(new BalfMenuBar.Separator(menuBar));
    reporting.add(openReportView);

    menuBar.add(reporting);

    // table menu

    BalfMenuBar.Menu tableMenu = new BalfMenuBar.Menu("Table", menuBar);
    BalfMenuBar.MenuItem editColumnData = new BalfMenuBar.MenuItem("Edit Column Data", menuBar);
    editColumnData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, modifierKey));
    tableMenu.add(editColumnData);

    BalfMenuBar.MenuItem insertColumn = new BalfMenuBar.MenuItem("Insert Column", menuBar);
    insertColumn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, modifierKey));
    tableMenu.add(insertColumn);

    BalfMenuBar.MenuItem deleteSelectedColumnsItem = new BalfMenuBar.MenuItem("Delete Selected Column(s)", menuBar);
    tableMenu.add(deleteSelectedColumnsItem);
    deleteSelectedColumnsItem.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, modifierKey | KeyEvent.SHIFT_DOWN_MASK));

    tableMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem addNewEntryItem = new BalfMenuBar.MenuItem("Add New Entry", menuBar);
    addNewEntryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, modifierKey));
    tableMenu.add(addNewEntryItem);

    BalfMenuBar.MenuItem removeSelectedEntriesItem = new BalfMenuBar.MenuItem("Remove Selected Entries", menuBar);
    removeSelectedEntriesItem.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_D, modifierKey | KeyEvent.SHIFT_DOWN_MASK));
    tableMenu.add(removeSelectedEntriesItem);

    tableMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem setPrimaryKeyItem = new BalfMenuBar.MenuItem("Set Primary Key", menuBar);
    tableMenu.add(setPrimaryKeyItem);

    tableMenu.add(new BalfMenuBar.Separator(menuBar));

    duplicateUpMenuItem = new BalfMenuBar.MenuItem("Duplicate up", menuBar);
    duplicateUpMenuItem.setEnabled(false);
    tableMenu.add(duplicateUpMenuItem);
    // Alt+Shift+Up and Alt+Shift+Down; the column selection listener enables both only while rows
    // are selected.
    duplicateUpMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));

    duplicateDownMenuItem = new BalfMenuBar.MenuItem("Duplicate down", menuBar);
    duplicateDownMenuItem.setEnabled(false);
    tableMenu.add(duplicateDownMenuItem);
    duplicateDownMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));

    tableMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem conditionalFormatting = new BalfMenuBar.MenuItem("Conditional Formatting", menuBar);
    tableMenu.add(conditionalFormatting);

    menuBar.add(tableMenu);

    /////// tools menu

    BalfMenuBar.Menu toolsMenu = new BalfMenuBar.Menu("Tools", menuBar);
    BalfMenuBar.MenuItem macroEditorItem = new BalfMenuBar.MenuItem("Open ZPE Macro Interface Editor", menuBar);
    toolsMenu.add(macroEditorItem);
    toolsMenu.add(new BalfMenuBar.Separator(menuBar));
    BalfMenuBar.Menu usefulTools = new BalfMenuBar.Menu("Useful tools", menuBar);
    BalfMenuBar.MenuItem sexToPronoun = new BalfMenuBar.MenuItem("Convert sex to pronoun", menuBar);
    usefulTools.add(sexToPronoun);
    BalfMenuBar.MenuItem subjectPronounToObjectPronoun = new BalfMenuBar.MenuItem(
        "Convert subject pronoun to object pronoun", menuBar);
    usefulTools.add(subjectPronounToObjectPronoun);
    toolsMenu.add(usefulTools);
    BalfMenuBar.Menu pluginsMenu = new BalfMenuBar.Menu("Plugins", menuBar);
    toolsMenu.add(pluginsMenu);
    toolsMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem generateChartOnColumnDataItem = new BalfMenuBar.MenuItem("Generate Chart on Column Data", menuBar);
    BalfMenuBar.MenuItem generateChartOnRowDataItem = new BalfMenuBar.MenuItem("Generate Chart on Row Data", menuBar);

    toolsMenu.add(generateChartOnColumnDataItem);
    toolsMenu.add(generateChartOnRowDataItem);

    menuBar.add(toolsMenu);

    /////// window menu

    BalfMenuBar.Menu windowMenu = new BalfMenuBar.Menu("Window", menuBar);
    BalfMenuBar.MenuItem recordViewMenuItem = new BalfMenuBar.MenuItem("Open Record View", menuBar);

    BalfMenuBar.Menu dock = new BalfMenuBar.Menu("Dock", menuBar);
    BalfMenuBar.MenuItem dockToTheTop = new BalfMenuBar.MenuItem("Dock to the Top", menuBar);
    // Cmd/Ctrl plus an arrow key docks the window to that edge through the dock methods.
    dockToTheTop.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, modifierKey));

    BalfMenuBar.MenuItem dockToTheLeft = new BalfMenuBar.MenuItem("Dock to the Left", menuBar);
    dockToTheLeft.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, modifierKey));
    BalfMenuBar.MenuItem dockToTheRight = new BalfMenuBar.MenuItem("Dock to the Right", menuBar);
    dockToTheRight.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, modifierKey));
    BalfMenuBar.MenuItem dockToTheBottom = new BalfMenuBar.MenuItem("Dock to the Bottom", menuBar);
    dockToTheBottom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, modifierKey));

    windowMenu.add(recordViewMenuItem);
    windowMenu.add(new BalfMenuBar.Separator(menuBar));
    windowMenu.add(dock);

    dock.add(dockToTheTop);
    dock.add(dockToTheLeft);
    dock.add(dockToTheRight);
    dock.add(dockToTheBottom);

    dockToTheTop.addActionListener(e -> dockTop());
    dockToTheLeft.addActionListener(e -> dockLeft());
    dockToTheRight.addActionListener(e -> dockRight());
    dockToTheBottom.addActionListener(e -> dockBottom());

    menuBar.add(windowMenu);

    /////// help menu

    BalfMenuBar.Menu helpMenu = new BalfMenuBar.Menu("Help", menuBar);

    BalfMenuBar.MenuItem showOutputViewerItem = new BalfMenuBar.MenuItem("Show Output Viewer", menuBar);
    helpMenu.add(showOutputViewerItem);
    helpMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem aboutItem = new BalfMenuBar.MenuItem("About", menuBar);
    // With the native Mac menu bar the About item is left out of Help; on a Mac showAbout is also
    // registered through macOS.addAboutDialog further down.
    if (!HelperFunctions.isMac() || !useMacMenuBar) {
      helpMenu.add(aboutItem);
      helpMenu.add(new BalfMenuBar.Separator(menuBar));
    }

    BalfMenuBar.MenuItem openProgramFolder = new BalfMenuBar.MenuItem("Open eTraxion Folder", menuBar);
    openProgramFolder.addActionListener((ActionEvent e) -> {
      try {
        Desktop.getDesktop().open(new File(eTraxion.INSTALL_PATH));
      } catch (Exception ignored) {
      }
    });
    helpMenu.add(openProgramFolder);
    helpMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem websiteItem = new BalfMenuBar.MenuItem("Visit my website", menuBar);
    helpMenu.add(websiteItem);

    BalfMenuBar.MenuItem goToProgramTrackerMenuItem = new BalfMenuBar.MenuItem("Go to eTraxion Tracker", menuBar);
    goToProgramTrackerMenuItem.addActionListener((ActionEvent e) -> {
      try {
        HelperFunctions.openWebsite("https://www.author-site.example/projects/education/etraxion/tracker/");
      } catch (Exception ignored) {
      }
    });
    helpMenu.add(goToProgramTrackerMenuItem);
    BalfMenuBar.MenuItem provideFeedbackItem = new BalfMenuBar.MenuItem("Provide Feedback", menuBar);
    helpMenu.add(provideFeedbackItem);
    provideFeedbackItem.addActionListener((ActionEvent actionEvent) -> {
      try {
        HelperFunctions.openWebsite("https://www.author-site.example/contact/?subject=etraxion%20Feedback");
      } catch (URISyntaxException | IOException ex) {
        JOptionPane.showMessageDialog(this, "Could not load the website.", "Failure",
            JOptionPane.ERROR_MESSAGE);
      }
    });
    BalfMenuBar.MenuItem checkForUpdate = new BalfMenuBar.MenuItem("Check For Updates", menuBar);
    helpMenu.add(checkForUpdate);
    checkForUpdate.addActionListener((ActionEvent actionEvent) -> {
      if (eTraxion.checkForUpdate()) {
        JOptionPane.showMessageDialog(this, "An update is available.", "Update",
            JOptionPane.PLAIN_MESSAGE);
      } else {
        JOptionPane.showMessageDialog(this, "No updates are available right now.", "Update",
            JOptionPane.PLAIN_MESSAGE);
      }
    });

    helpMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem changeLogView = new BalfMenuBar.MenuItem("View changelog", menuBar);
    helpMenu.add(changeLogView);
    // A changelog that cannot be read is shown as empty text rather than as an error.
    changeLogView.addActionListener((ActionEvent e) -> {

      String changelog;

      try {
        changelog = HelperFunctions.getResource("/files/etraxion_changelog.txt");
      } catch (Exception ex) {
        changelog = "";
      }
      JOptionPane op = new JOptionPane(
          new ZPEChangelogDialog(changelog, "eTraxion changelog").getContentPane(), JOptionPane.PLAIN_MESSAGE,
          JOptionPane.DEFAULT_OPTION, logoMain, new String[]{});
      // Application-modal, so the rest of the program waits until the dialog closes.
      JDialog dlg = op.createDialog(this, "eTraxion changelog");
      dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      dlg.setVisible(true);
    });

    helpMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem saveDemoConfig = new BalfMenuBar.MenuItem("Save demo config", menuBar);
    // Copies a bundled demo configuration to a path of the user's choice, adding .json when
    // missing. If reading the resource fails, the error is shown and an empty file is still
    // written.
    saveDemoConfig.addActionListener(e -> {
      JFileChooser fc = new JFileChooser();
      fc.setFileFilter(new FileNameExtensionFilter("JSON files (*.json)", "json"));

      if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {

        String selectedFile = fc.getSelectedFile().getAbsolutePath();

        if (!selectedFile.endsWith(".json")) {
          selectedFile += ".json";
        }

        String data = "";

        try {
          data = HelperFunctions.getResource("/files/demoConfig.config");
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(this, "Could not load the demo config file.", "Failure",
              JOptionPane.ERROR_MESSAGE);
        }

        try {
          FileHelperFunctions.writeFile(selectedFile, data, false);
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(this, "Could not save the demo config file.", "Failure",
              JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    helpMenu.add(saveDemoConfig);

    menuBar.add(helpMenu);

    if (HelperFunctions.isMac()) {
      try {
        macOS.addAboutDialog(this::showAbout);
      } catch (Exception ignored) {
      }
    }

    String[] columnHeaders = new String[]{};
    // The model starts with one row and no columns; columns come later from a file or an import.
    tableModel = new DefaultTableModel(1, columnHeaders.length);
    tableModel.setColumnIdentifiers(columnHeaders);

    table = new DataTable(tableModel);
    table.getTableHeader().setReorderingAllowed(true);

    // The search box, the Filter menu and the footer status all share this one sorter, so setting
    // a filter in one replaces the filter set by the other.
    final TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
    table.setRowSorter(sorter);

    BalfSearchBox searchBox = menuBar.addSearchBox();
    searchBox.setSearchText("Search for something");

    // On every key release the whole text becomes a case-insensitive filter over all columns.
    // Pattern.quote makes regex characters literal, so typing a.b matches only rows containing
    // a.b, in any case. Empty text removes the filter.
    searchBox.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        super.keyReleased(e);

        String s = searchBox.getText();

        try {
          sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(s)));

          if (s.isEmpty()) {
            sorter.setRowFilter(null);
          }
        } catch (Exception ex) {
          System.out.println(ex.getMessage());
        }
      }
    });

    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT keeps these bindings live while a child of the table,
    // such as a cell editor, has focus.
    InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am = table.getActionMap();

    // Mapped to the action name none, which has no entry in the ActionMap, so the table does
    // nothing itself with Cmd/Ctrl+S.
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "none");

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Cut");

    am.put("Cut", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Copy comes before delete; the other way round would copy cells that were already
        // emptied.
        table.copyTableSelectionToClipboard();
        table.deleteSelectedCells();
      }
    });

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Copy");
    am.put("Copy", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        table.copyTableSelectionToClipboard();
      }
    });

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Paste");
    am.put("Paste", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        eTraxionHelperFunctions.pasteClipboardIntoTable(table);
      }
    });

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
        "Find");
    am.put("Find", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Clicks the Find menu item so the key binding and the menu open the dialog through the
        // same listener.
        findItem.doClick();
      }
    });

    // With auto-resize off, columns keep their own widths and the scroll pane scrolls sideways;
    // autoResizeColumnWidths sets those widths after loads and imports.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // Cell selection with multiple intervals lets cut, copy, delete and duplicate act on
    // rectangles of cells rather than whole rows.
    table.setCellSelectionEnabled(true);
    table.setRowSelectionAllowed(true);
    table.setColumnSelectionAllowed(true);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    table.setIntercellSpacing(new Dimension(0, 0));

    Font headerFont = UIManager.getFont("TableHeader.font");
    // Cell text takes the header font's family at 14 points; rows are its size plus 10, so 24
    // pixels tall.
    Font customFont = new Font(headerFont.getName(), Font.PLAIN, 14);

    table.setFont(customFont);
    table.setRowHeight(customFont.getSize() + 10);

    table.getTableHeader().setFont(new Font(headerFont.getName(), Font.BOLD, 14));
    // Headers are 50 pixels tall to give the HeaderRenderer room.
    table.getTableHeader().setPreferredSize(new Dimension(0, 50));
    table.getTableHeader().setReorderingAllowed(true);

    table.getTableHeader().setDefaultRenderer(new DataTable.HeaderRenderer(table));

    BalfPanel mainContent = new BalfPanel(new BorderLayout());

    scrollPane = new BalfScrollbar();
    scrollPane.setViewportView(table);
    mainContent.add(scrollPane, BorderLayout.CENTER);

    scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK));

    BalfPanel sidebar = new BalfPanel();
    sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
    // BorderLayout.EAST uses only the preferred width, so the sidebar is 200 pixels wide.
    sidebar.setPreferredSize(new Dimension(200, getHeight()));
    sidebar.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.BLACK));

    JButton addColumn = new BalfButton("Add Column", 15);
    addColumn.setAlignmentX(Component.CENTER_ALIGNMENT);
    // An unbounded maximum width lets BoxLayout stretch each button across the sidebar while
    // keeping it at most 40 pixels tall.
    addColumn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

    JButton addEntry = new BalfButton("Add Entry", 15);
    addEntry.setAlignmentX(Component.CENTER_ALIGNMENT);
    addEntry.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

    JButton openReportViewButton = new BalfButton("Open Report View", 15);
    openReportViewButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    openReportViewButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

    BalfPanel sidebarContent = new BalfPanel();
    sidebarContent.setLayout(new BoxLayout(sidebarContent, BoxLayout.Y_AXIS));
    sidebarContent.setBorder(BorderFactory.createEmptyBorder(20, 10, 5, 10));

    BalfPanel sidebarButtons = new BalfPanel();
    sidebarButtons.setLayout(new BoxLayout(sidebarButtons, BoxLayout.Y_AXIS));
    sidebarButtons.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

    BalfLabel l = new BalfLabel("<html><b>Quick Actions</b></html>", Color.black);
    l.setAlignmentX(Component.CENTER_ALIGNMENT);
    l.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
    sidebarButtons.add(l);
    sidebarButtons.add(Box.createVerticalStrut(5));

    sidebarButtons.add(addColumn);
    sidebarButtons.add(addEntry);
    sidebarButtons.add(openReportViewButton);
    // sidebarContent uses BoxLayout, which ignores the BorderLayout.CENTER constraint; the panel
    // is simply stacked.
    sidebarContent.add(sidebarButtons, BorderLayout.CENTER);

    sidebar.add(sidebarContent);

    sidebarMacroContainer = new BalfPanel();
    sidebarMacroContainer.setLayout(new BorderLayout());

    l = new BalfLabel("<html><b>Macros</b></html>", Color.black);
    l.setAlignmentX(Component.CENTER_ALIGNMENT);
    l.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
    l.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

    sidebarMacroButtons = new BalfPanel();
    // Left-aligned FlowLayout, so macro buttons fill a row and wrap onto the next.
    sidebarMacroButtons.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));
    sidebarMacroButtons.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));

    sidebarMacroContainer.add(l, BorderLayout.NORTH);
    sidebarMacroContainer.add(sidebarMacroButtons, BorderLayout.CENTER);
    // Hidden until a macro exists; loadMacros and the add-macro listener show it.
    sidebarMacroContainer.setVisible(false);

    sidebar.add(sidebarMacroContainer);

    mainContent.add(sidebar, BorderLayout.EAST);

    add(mainContent, BorderLayout.CENTER);

    // Each highlight option is applied only when its key is present; the text true turns it on.
    if (guiProperties.containsKey("ROW_SELECTION")) {
      showRowSelection.setSelected(guiProperties.get("ROW_SELECTION").equals("true"));
      table.setRowHighlight(showRowSelection.isSelected());
    }
    if (guiProperties.containsKey("COLUMN_SELECTION")) {
      showColumnSelection.setSelected(guiProperties.get("COLUMN_SELECTION").equals("true"));
      table.setColumnHighlight(showColumnSelection.isSelected());
    }

    if (!useSystemUi) {
      // The footer exists only in the custom UI, so the version line is set only there.
      getFooter().setText("<html>&copy; A Morgan 2025 version " + eTraxion.VERSION_NUMBER_MAJOR + "."
          + eTraxion.VERSION_NUMBER_MINOR + " (<em>" + eTraxion.VERSION_NAME + "</em>) build "
          + eTraxion.getBuildVersion() + "</html>");
    }

    addColumn.addActionListener(e -> {
      // Add Column and the Table menu's Insert Column open the same NewColumnEditorDialog over the
      // current column data.
      NewColumnEditorDialog c = new NewColumnEditorDialog(this, table, table.getColumnData());
      c.setVisible(true);
    });

    addEntry.addActionListener(e -> {
      // Adds a row of nulls, one per model column, then scrolls to the last row index so the new
      // entry is in view.
      tableModel.addRow(new Object[tableModel.getColumnCount()]);
      table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
    });

    openReportViewButton.addActionListener(e -> openReportView());

    BalfContextMenu popupMenu = new BalfContextMenu(new Color(244, 244, 244), new Color(50, 50, 50),
        new Color(230, 230, 230), new Color(174, 174, 174));
    // Add menu items
    cutItemContextItem = new BalfContextMenu.MenuItem("Cut", popupMenu);
    copyItemContextItem = new BalfContextMenu.MenuItem("Copy", popupMenu);

    popupMenu.add(cutItemContextItem);
    popupMenu.add(copyItemContextItem);
    popupMenu.add(new BalfContextMenu.Separator(popupMenu));
    BalfContextMenu.MenuItem deleteItemContextItem = new BalfContextMenu.MenuItem("Delete Row", popupMenu);

    hideColumnContextItem = new BalfContextMenu.MenuItem("Hide column", popupMenu);
    popupMenu.add(deleteItemContextItem);
    popupMenu.add(hideColumnContextItem);

    // Column selection changes drive enabling: hide, cut and copy need a selected column,
    // duplicate up and down need a selected row. getValueIsAdjusting skips the events fired during
    // a drag, so this runs once per finished selection.
    table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) {
        updateReporter();
        hideColumnItem.setEnabled(table.getSelectedColumnCount() > 0);
        hideColumnContextItem.setEnabled(table.getSelectedColumnCount() > 0);

        cutItem.setEnabled(table.getSelectedColumnCount() > 0);
        copyItem.setEnabled(table.getSelectedColumnCount() > 0);

        cutItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);
        copyItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);

        duplicateUpMenuItem.setEnabled(table.getSelectedRowCount() > 0);
        duplicateDownMenuItem.setEnabled(table.getSelectedRowCount() > 0);

      }
    });

    // Row changes also refresh the map preview and the report view, but only while a row is
    // selected; a click that changes both row and column can refresh twice.
    table.getSelectionModel().addListSelectionListener(e -> {

      if (!e.getValueIsAdjusting()) {
        int selectedRow = table.getSelectedRow();
        if (selectedRow != -1) {
          updateReporter();
        }
      }
    });

    table.getSelectionModel().addListSelectionListener(e -> {

    });

    // New clears both columns and rows, forgets the key, template and macros as opening another
    // file does, and forgets the current file, so the next save asks for a path.
    newItem.addActionListener(e -> {
      tableModel.setDataVector(new Object[][]{}, new Object[]{});
      table.getFullColumnData().clear();
      table.clearHiddenColumns();
      table.setPrimaryKeyColumns(new ArrayList<>(), true);
      template = "";
      macros.clear();
      sidebarMacroButtons.removeAll();
      sidebarMacroContainer.setVisible(false);
      getTitleBar().setLabelText("Untitled");
      currentFile = null;
    });

    openItem.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Open File");
      fileChooser.setFileFilter(
          new FileNameExtensionFilter("eTraxion Database Files (*.db, *.pdb)", "db", "pdb"));

      int result = fileChooser.showOpenDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        String filePath = selectedFile.getAbsolutePath();

        openFile(filePath);
      }
    });

    importDataFromCsv.addActionListener((ActionEvent actionEvent) -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Import from CSV");
      fileChooser.setFileFilter(
          new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"));

      int result = fileChooser.showOpenDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        String filePath = selectedFile.getAbsolutePath();

        // importFromCsv reports success as a boolean; column widths are recomputed either way.
        boolean res = eTraxionHelperFunctions.importFromCsv(filePath, tableModel);
        table.autoResizeColumnWidths();
        if (res) {
          JOptionPane.showMessageDialog(this, "Data imported successfully.", "Success",
              JOptionPane.PLAIN_MESSAGE);
        } else {
          JOptionPane.showMessageDialog(this, "Could not import data from the CSV file.", "Failure",
              JOptionPane.ERROR_MESSAGE);
        }
      }
      // Runs whether or not a file was chosen.
      table.removeToLastRow();
    });

    // Replaces the columns with those of another database and takes its template and macros, but
    // keeps no rows, leaves the primary key alone and does not change currentFile.
    importStructureFromExistingDatabaseFile.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Open File");
      fileChooser.setFileFilter(new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"));

      int result = showOpenDialog(fileChooser);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        String filePath = selectedFile.getAbsolutePath();

        if (!new File(filePath).exists()) {
          JOptionPane.showMessageDialog(this, "File not found.", "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }

        // Columns and the template are read before the table is cleared, so an SQLException while
        // reading leaves rows and columns as they were; it then leaves the listener as a
        // RuntimeException.
        try (Connection conn = eTraxionHelperFunctions.getConnection(filePath)) {
          ArrayList<DataTable.DataColumn> cols = eTraxionHelperFunctions.getColumns(conn);

          String t = eTraxionHelperFunctions.getSetting(conn, "template");

          loadMacros(conn);

          tableModel.setDataVector(new Object[][]{}, new Object[]{});
          table.getFullColumnData().clear();
          getTitleBar().setLabelText("Untitled");

          for (DataTable.DataColumn c : cols) {
            table.addColumnData(c);
          }

          this.template = t;

        } catch (SQLException ex) {
          throw new RuntimeException(ex);
        }
      }
    });

    // Reads the JSON layout written by the export below: a columns map whose entries hold name,
    // type and optional data and formatting, plus an optional settings map with template and a
    // comma-separated primary_key. Nothing is cleared first, so these columns are added to any
    // already present.
    importStructureFromConfigurationFile.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Open File");
      fileChooser.setFileFilter(new FileNameExtensionFilter("JSON files (*.json)", "json"));

      int result = showOpenDialog(fileChooser);

      if (result == JFileChooser.APPROVE_OPTION) {
        try {
          String s = FileHelperFunctions.readFileAsString(fileChooser.getSelectedFile().getAbsolutePath(), "utf-8");

          // Only IOException and MalformedJSONException are shown to the user; a document whose
          // parts are not maps fails these casts with a ClassCastException that leaves the
          // listener.
          ZPEMap map = (ZPEMap) ZPEKit.jsonDecode(s, false);

          if (map.containsKey(new ZPEString("columns"))) {
            ZPEMap columnData = (ZPEMap) map.get(new ZPEString("columns"));
            int pos = 0;
            for (ZPEType key : columnData) {
              ZPEMap d = (ZPEMap) columnData.get(key);
              // The column id is the name lowercased with spaces removed, so First Name gets the
              // id firstname while its shown name stays First Name.
              DataTable.DataColumn data = new DataTable.DataColumn(
                  d.get(new ZPEString("name")).toString().toLowerCase().replace(" ", ""));
              data.setName(d.get(new ZPEString("name")).toString());
              data.setTypeFromString(d.get(new ZPEString("type")).toString());
              // Display order follows the iteration order of the columns map, counting from 0.
              data.setDisplayOrder(pos);

              // "data" and "formatting" are optional. A column without them keeps whatever default
              // DataColumn has.
              if (d.containsKey(new ZPEString("data")) && (d.get(new ZPEString("data")) != null)) {
                data.setData(d.get(new ZPEString("data")).toString());
              }
              if (d.containsKey(new ZPEString("formatting")) && (d.get(new ZPEString("formatting")) != null)) {
                data.setFormattingRules(d.get(new ZPEString("formatting")).toString());
              }

              table.addColumnData(data);
              pos++;
            }

            table.reload();
            table.autoResizeColumnWidths();

            // Settings are read only when a columns map is present.
            if (map.containsKey(new ZPEString("settings"))) {
              ZPEMap settings = (ZPEMap) map.get(new ZPEString("settings"));

              if (settings.containsKey(new ZPEString("template"))) {
                template = settings.get(new ZPEString("template")).toString();
              }

              if (settings.containsKey(new ZPEString("primary_key"))) {
                ArrayList<String> primaryKeys = new ArrayList<>();
                // Each comma-separated name is trimmed, so "id, name " becomes the keys id and
                // name.
                for (String k : settings.get(new ZPEString("primary_key")).toString().split(",")) {
                  primaryKeys.add(k.trim());
                }
                table.setPrimaryKeyColumns(primaryKeys, false);
              }
            }
          }
        } catch (IOException | MalformedJSONException ex) {
          JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    // Adds .db when missing, saves through saveFile and records the file in the recent list only
    // on success.
    saveAsItem.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Save File");
      fileChooser.setFileFilter(new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"));

      int result = fileChooser.showSaveDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();

        // The check ignores case, so report becomes report.db while Report.DB keeps its name.
        if (!selectedFile.getName().toLowerCase().endsWith(".db")) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".db");
        }

        String fullPath = selectedFile.getAbsolutePath();

        boolean r = saveFile(fullPath);

        if (r) {
          // A protected save writes the .pdb, so that is the file listed.
          recentFilesManager.addRecentFile(password != null ? fullPath.replace(".db", ".pdb") : fullPath);
          updateRecentFiles();
          JOptionPane.showMessageDialog(this, "Successfully saved file.");
        }
      }
    });

    // Writes the CSV built by eTraxionHelperFunctions.toCSV, adding .csv when missing; a write
    // failure is shown with its message.
    exportDataToCsv.addActionListener(e -> {

      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Export Data to CSV");
      fileChooser.setFileFilter(
          new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"));

      int result = fileChooser.showSaveDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();

        if (!selectedFile.getName().toLowerCase().endsWith(".csv")) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".csv");
        }

        String fullPath = selectedFile.getAbsolutePath();

        String out = eTraxionHelperFunctions.toCSV(table);

        try {
          FileHelperFunctions.writeFile(fullPath, out, false);
          JOptionPane.showMessageDialog(this, "Successfully exported data to CSV.");
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(this, ex.getMessage(), "Error. The export was unsuccessful.",
              JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    // Writes the layout the configuration import reads: settings with primary_key and template,
    // then columns keyed 0, 1 and so on in column order.
    exportStructureToConfigurationFile.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Export Structure to File");
      fileChooser.setFileFilter(new FileNameExtensionFilter("JSON files (*.json)", "json"));

      int result = fileChooser.showSaveDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();

        if (!selectedFile.getName().toLowerCase().endsWith(".json")) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".json");
        }

        ZenithJSONParser parser = new ZenithJSONParser();

        ZPEMap root = new ZPEMap();
        ZPEMap settings = new ZPEMap();

        StringBuilder primaryKeyList = new StringBuilder();
        for (String k : table.getPrimaryKeyColumns()) {
          primaryKeyList.append(k).append(", ");
        }
        // Removes the last comma. For keys a and b the six-character text "a, b, " loses index 4
        // and becomes "a, b " with a trailing space, which the import's trim absorbs.
        if (primaryKeyList.length() >= 2) {
          primaryKeyList.deleteCharAt(primaryKeyList.length() - 2);
        }

        settings.put(new ZPEString("primary_key"), new ZPEString(primaryKeyList.toString()));
        settings.put(new ZPEString("template"), new ZPEString(template));

        root.put(new ZPEString("settings"), settings);

        ZPEMap columns = new ZPEMap();
        int colId = 0;

        for (DataTable.DataColumn col : table.getColumnData()) {
          ZPEMap column = new ZPEMap();
          column.put(new ZPEString("name"), new ZPEString(col.getName()));
          column.put(new ZPEString("type"), new ZPEString(col.getTypeAsString()));
          // data and formatting are written only when non-null, matching the optional reading on
          // import.
          if (col.getData() != null) {
            column.put(new ZPEString("data"), new ZPEString(col.getData()));
          }

          if (col.getFormattingRules() != null) {
            column.put(new ZPEString("formatting"), new ZPEString(col.getFormattingRules()));
          }

          columns.put(new ZPEString("" + colId++), column);
        }

        root.put(new ZPEString("columns"), columns);

        String output = parser.jsonEncode(root);
        try {
          FileHelperFunctions.writeFile(selectedFile.getAbsolutePath(), output, false);
          JOptionPane.showMessageDialog(this, "Exported to JSON File", "Success",
              JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
          // A write failure leaves the listener as a RuntimeException instead of a dialog.
          throw new RuntimeException(ex);
        }
      }
    });

    passwordProtect.addActionListener(e -> {
      PasswordEntryDialog dialog = new PasswordEntryDialog(null);
      dialog.setVisible(true); // This will block until the dialog is closed
      // The password changes only on confirm; cancelling keeps the one already set, if any.
      if (dialog.isConfirmed()) {
        password = dialog.getPassword();
      }
    });

    editeTraxionProperties.addActionListener(e -> {
      try {
        // The properties editor works on a fresh read of the file, not on guiProperties, which is
        // why closeUp reads the file again before saving.
        JOptionPane op = new JOptionPane(
            new BalfPropertiesManager(HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties"),
                new File(eTraxion.INSTALL_PATH + "/gui.properties")).getContentPane(), JOptionPane.PLAIN_MESSAGE,
            JOptionPane.DEFAULT_OPTION, logoMain, new String[]{});

        JDialog dlg = op.createDialog(this, "Manage eTraxion Properties");
        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(800, 500);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
      } catch (IOException ex) {
        JOptionPane.showMessageDialog(this,
            "An error was encountered whilst trying to open the eTraxion properties file.", "Error",
            JOptionPane.ERROR_MESSAGE);
      }
    });

    // Exits straight away without closeUp, so window geometry is not written on this path.
    exitItem.addActionListener(e -> System.exit(0));

    undoMenuItem.addActionListener(e -> {
      // canUndo is checked first because UndoManager.undo throws when nothing can be undone; the
      // labels are refreshed either way.
      if (undoManager.canUndo()) {
        undoManager.undo();
      }
      updateUndoMenuItem();
    });

    redoMenuItem.addActionListener(e -> {
      if (undoManager.canRedo()) {
        undoManager.redo();
      }
      updateUndoMenuItem();
    });

    cutItem.addActionListener(e -> {
      table.copyTableSelectionToClipboard();
      table.deleteSelectedCells();
    });

    copyItem.addActionListener(e -> table.copyTableSelectionToClipboard());

    pasteItem.addActionListener(e -> eTraxionHelperFunctions.pasteClipboardIntoTable(table));

    findItem.addActionListener(e -> {
      FindReplaceDialog findDialog = new FindReplaceDialog(this, table);
      findDialog.setVisible(true);
    });

    showColumnSelection.addActionListener(e -> {
      table.setColumnHighlight(showColumnSelection.isSelected());
      // Each view toggle is saved at once: setProperty marks the properties changed so
      // saveGUISettings writes them.
      setProperty("COLUMN_SELECTION", "" + showColumnSelection.isSelected());
      saveGUISettings(guiProperties);
    });

    showRowSelection.addActionListener(e -> {
      table.setRowHighlight(showRowSelection.isSelected());
      setProperty("ROW_SELECTION", "" + showRowSelection.isSelected());
      saveGUISettings(guiProperties);
    });

    darkModeItem.addActionListener(e -> {
      BalfLafManager.getInstance().toggleDarkMode(darkModeItem.isSelected());
      // Saves true or false; the system value that the constructor also understands is never
      // written from here.
      setProperty("DARK_MODE", "" + darkModeItem.isSelected());
      saveGUISettings(guiProperties);
    });
    useSystemUIMenuItem.addActionListener(e -> {
      // Only saved; the constructor reads USE_SYSTEM_UI once, so the change shows on the next
      // start.
      setProperty("USE_SYSTEM_UI", "" + useSystemUIMenuItem.isSelected());
      saveGUISettings(guiProperties);
      JOptionPane.showMessageDialog(this, "This will happen on the next start.", "System UI",
          JOptionPane.WARNING_MESSAGE);
    });

    chooseATheme.addActionListener(e -> {
      // Works as a toggle: with a theme set it removes it and deletes the saved file so the next
      // start loads none; otherwise it loads one and saves it to themePath, ignoring a failed
      // save.
      if (BalfLafManager.getInstance().getTheme() != null) {
        BalfLafManager.getInstance().setTheme(null);

        File themeFile = new File(themePath);
        if (themeFile.exists()) {
          themeFile.delete();
        }
        chooseATheme.setText("Choose a Theme");
      } else {
        UITheme theme = openThemeUsingDialog();

        if (theme != null) {
          JOptionPane.showMessageDialog(this, "Theme loaded.");
          chooseATheme.setText("Remove current Theme");
          try {
            theme.saveToFile(themePath);
          } catch (IOException ex) {
          }
        } else {
          JOptionPane.showMessageDialog(this, "Failed to load.");
        }
      }
    });

    if (HelperFunctions.isMac()) {
      useMacMenuBarMenuItem.addActionListener(e -> {
        setProperty("USE_MAC_MENUBAR", Boolean.toString(useMacMenuBarMenuItem.isSelected()));
        // Disabled after one change, as the choice only takes effect when the window is built
        // again.
        useMacMenuBarMenuItem.setEnabled(false);
        this.saveGUISettings(guiProperties);
        JOptionPane.showMessageDialog(this, "This will happen on the next start.", "macOS Menubar",
            JOptionPane.WARNING_MESSAGE);
      });
    }

    hideColumnItem.addActionListener(e -> {
      if (table.getSelectedColumnCount() > 0) {
        // Hides every selected column, whereas the context menu hides one; both enable Show All
        // Hidden Column(s).
        table.hideSelectedColumns();
        showAllHiddenColumnsItem.setEnabled(true);
      } else {
        JOptionPane.showMessageDialog(this, "You must selected at least one column.",
            "Invalid column selection", JOptionPane.WARNING_MESSAGE);
      }
    });

    showAllHiddenColumnsItem.addActionListener(e -> table.showAllHiddenColumns());

    filterMenu.addActionListener(e -> {
      // The filters are read as soon as setVisible returns.
      ReportFilterWindow filterWindow = new ReportFilterWindow(this, table);
      filterWindow.setVisible(true);

      // Get filters from the window
      Map<Integer, Set<String>> filters = filterWindow.getSelectedFilters();

      // Apply combined filters
      RowFilter<Object, Object> filter = new RowFilter<Object, Object>() {
        @Override
        public boolean include(Entry<?, ?> entry) {
          // Keys are model column indexes. A row passes only when, for each filtered column, its
          // value's text is in that column's allowed set, and a null cell fails. With {2: {Y10,
          // Y11}} only rows whose column 2 reads Y10 or Y11 remain; an empty map keeps every row.
          for (Map.Entry<Integer, Set<String>> f : filters.entrySet()) {
            Object value = entry.getValue(f.getKey());
            if (value == null || !f.getValue().contains(value.toString())) {
              return false;
            }
          }
          return true;
        }
      };

      // Replaces any search-box filter, since both use the same sorter.
      sorter.setRowFilter(filter);

      if (getFooter() != null) {
        if (!filters.isEmpty()) {
          getFooter().setStatusText("Filter applied");
        } else {
          getFooter().setStatusText("");
        }
      }
    });

    openReportTemplateItem.addActionListener(e -> {
      // Header names are taken in view order, so reordered columns are listed as they appear.
      String[] headers = new String[table.getColumnCount()];
      for (int i = 0; i < table.getColumnCount(); i++) {
        headers[i] = table.getColumnName(i);
      }

      ReportTemplateEditor.open(this, headers);
    });

    generateAllReportItem.addActionListener(e -> generateReports());

    mailMergeReports.addActionListener((ActionEvent e) -> {
      new MailMergeDialog(table).setVisible(true);
    });

    openReportView.addActionListener(e -> openReportView());

    editColumnData.addActionListener(e -> {
      // The selected view column is passed both as a name and as an index into getColumnData.
      if (table.getSelectedColumn() > -1) {
        ColumnInfoEditorDialog c = new ColumnInfoEditorDialog(this, table,
            table.getColumnName(table.getSelectedColumn()), table.getSelectedColumn(),
            table.getColumnData().get(table.getSelectedColumn()));
        c.setVisible(true);
      } else {
        JOptionPane.showMessageDialog(this, "No column selected.", "Error", JOptionPane.ERROR_MESSAGE);
      }
    });

    insertColumn.addActionListener(e -> {
      NewColumnEditorDialog c = new NewColumnEditorDialog(this, table, table.getColumnData());
      c.setVisible(true);
    });

    deleteSelectedColumnsItem.addActionListener(e -> {
      // This runs whenever a column is selected; with none selected it says "No column selected."
      if (table.getSelectedColumn() > -1) {
        List<DataTable.DataColumn> removedColumns = new ArrayList<>();
        int endExclusive = table.getSelectedColumn() + table.getSelectedColumnCount();
        int startColumn = table.getSelectedColumn();
        // Deletes from the rightmost selected column leftwards so the indexes still to come keep
        // pointing at the right columns: three columns selected from index 2 are deleted as 4,
        // then 3, then 2. Each column has its own confirmation, and declined ones stay.
        for (int i = endExclusive; i > startColumn; i--) {
          int result = JOptionPane.showConfirmDialog(this,
              "Are you sure that you want to delete the column "
                  + table.getColumnModel().getColumn(i - 1)
                  .getHeaderValue() + "?",
              "Confirm column deletion", JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.QUESTION_MESSAGE);

          if (result == JOptionPane.OK_OPTION) {
            removedColumns.add(table.deleteColumn(i - 1));
          }
        }

        // The edit is recorded even when every prompt was declined; its undo and redo then change
        // nothing.
        undoManager.addEdit(new AbstractUndoableEdit() {

          @Override
          public void undo() throws CannotUndoException {
            super.undo();

            // Restored left to right, the reverse of the deletion, so each goes back to its place.
            for (int i = removedColumns.size() - 1; i >= 0; i--) {
              table.readdDeletedColumn(removedColumns.get(i));
            }
            table.reload();
            updateUndoMenuItem();
          }

          @Override
          public void redo() throws CannotRedoException {
            super.redo();

            // Redo finds each column by name rather than by its old index.
            for (DataTable.DataColumn c : removedColumns) {
              table.deleteColumnByName(c.getName());
            }

            table.reload();
            updateUndoMenuItem();
          }

          @Override
          public String getPresentationName() {
            return "Remove Columns(s)";
          }
        });
        updateUndoMenuItem();
      } else {
        JOptionPane.showMessageDialog(this, "No column selected.", "Error", JOptionPane.ERROR_MESSAGE);
      }
    });

    // Cmd/Ctrl+Shift+Backspace clicks the delete-columns menu item, so it shares that listener and
    // its prompts.
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK), "DeleteColumns");
    am.put("DeleteColumns", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        deleteSelectedColumnsItem.doClick();
      }
    });

    addNewEntryItem.addActionListener(e -> {
      tableModel.addRow(new Object[tableModel.getColumnCount()]);
      table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
    });

    removeSelectedEntriesItem.addActionListener(e -> {
      int[] selectedRows = table.getSelectedRows();

      if (selectedRows.length == 0) {
        JOptionPane.showMessageDialog(this, "You must select an entry first");
        return;
      }

      // With view rows 1 and 3 selected and no sorting, model row 3 is removed first, then 1, and
      // both lists hold them in the order 3, 1; undo inserts at 1 and then at 3, and redo removes
      // 3 and then 1.
      List<Object[]> removedRows = new ArrayList<>();
      List<Integer> removedRowIndexes = new ArrayList<>();

      // Rows are removed from the highest view index down so the lower view indexes stay valid.
      // Each is converted to its model row as it goes, and the lists hold those model rows.
      for (int i = selectedRows.length - 1; i >= 0; i--) {
        int row = table.convertRowIndexToModel(selectedRows[i]);
        int columnCount = tableModel.getColumnCount();
        Object[] rowData = new Object[columnCount];

        for (int j = 0; j < columnCount; j++) {
          rowData[j] = tableModel.getValueAt(row, j);
        }

        removedRows.add(rowData);
        removedRowIndexes.add(row);
        tableModel.removeRow(row);
      }

      undoManager.addEdit(new AbstractUndoableEdit() {

        @Override
        public void undo() throws CannotUndoException {
          super.undo();

          // Rows are reinserted in reverse order of removal, so each lands at its original place.
          for (int i = removedRows.size() - 1; i >= 0; i--) {
            tableModel.insertRow(removedRowIndexes.get(i), removedRows.get(i));
          }
          updateUndoMenuItem();
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();

          // Removes in the same order as the first removal, highest model index first, so the
          // stored indexes stay valid.
          for (int i = 0; i < removedRowIndexes.size(); i++) {
            tableModel.removeRow(removedRowIndexes.get(i));
          }
          updateUndoMenuItem();
        }

        @Override
        public String getPresentationName() {
          return "Remove Entries(s)";
        }
      });

      updateUndoMenuItem();
    });

    duplicateUpMenuItem.addActionListener(e -> {
      // For each selected column, the bottom selected row's value is copied into every selected
      // row: with rows 2, 3 and 4 selected, row 4's value fills rows 3 and 2. Duplicate down does
      // the same from the top selected row.
      for (int col : table.getSelectedColumns()) {
        int row1 = table.getSelectedRows()[table.getSelectedRows().length - 1];
        Object value = table.getValueAt(row1, col);
        for (int row = table.getSelectedRows().length - 1; row >= 0; row--) {
          table.setValueAt(value, table.getSelectedRows()[row], col);
        }
      }
    });

    duplicateDownMenuItem.addActionListener(e -> {
      for (int col : table.getSelectedColumns()) {
        int row1 = table.getSelectedRows()[0];
        Object value = table.getValueAt(row1, col);
        for (int row = 1; row < table.getSelectedRows().length; row++) {
          table.setValueAt(value, table.getSelectedRows()[row], col);
        }
      }
    });

    conditionalFormatting.addActionListener(e -> {
      // Exactly one column is needed, since the editor works on one column's formatting rules.
      if (table.getSelectedColumnCount() == 1) {
        FormatRuleEditor formatRuleEditor =
            new FormatRuleEditor(this, table.getColumnData().get(table.getSelectedColumn()));
        formatRuleEditor.setVisible(true);
      } else {
        JOptionPane.showMessageDialog(this, "You must select a column", "Error", JOptionPane.ERROR_MESSAGE);
      }
    });

    macroEditorItem.addActionListener(e -> {

      // One runtime for the editor session: the TableObject and WindowObject handed to each macro
      // are built on it, while each run interprets in a new ZPERuntimeEnvironment.
      ZPERuntimeEnvironment z = new ZPERuntimeEnvironment(3);

      // Adds a sidebar button for new code. A name already in use replaces the stored code but
      // adds a second button.
      ZPEMacroInterface.AddAsMacroButtonClickedListener addMacroBtn = code -> {
        String name = askMacroName("");
        // A cancelled prompt adds no macro.
        if (name == null) {
          return;
        }

        BalfButton b = new BalfButton(name, 7);
        b.addActionListener(e1 -> {
          try {
            Map<String, ZPEType> vars = new HashMap<>();
            vars.put("table",
                new TableObject(z, ZPEKit.getGlobalFunction(z), table));
            vars.put("window", new WindowObject(z, ZPEKit.getGlobalFunction(z), this));
            // A failing macro shows its exception message in a dialog instead of leaving the
            // listener.
            ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        });

        macros.put(name, code);
        sidebarMacroButtons.add(b);
        sidebarMacroContainer.setVisible(true);
        sidebar.revalidate();
      };
      // Saves edited code under a possibly new name: the old map entry is dropped on rename, and
      // the first button labelled with the old name is relabelled and given a listener that runs
      // the new code. Its old listeners are removed first so a click runs only the latest code.
      ZPEMacroInterface.SaveMacroButtonClickedListener saveMacroBtn = (currentName, code) -> {
        String name = askMacroName(currentName);
        // A cancelled prompt leaves the macro as it was.
        if (name == null) {
          return;
        }

        if (!name.equals(currentName)) {
          macros.remove(currentName);
        }
        for (Component c : sidebarMacroButtons.getComponents()) {
          if (c instanceof BalfButton) {
            BalfButton b = (BalfButton) c;
            if (b.getText().equals(currentName)) {
              b.setText(name);
              for (ActionListener al : b.getActionListeners()) {
                b.removeActionListener(al);
              }
              b.addActionListener(e1 -> {
                try {

                  Map<String, ZPEType> vars = new HashMap<>();
                  vars.put("table", new TableObject(z, ZPEKit.getGlobalFunction(z), table));
                  vars.put("window", new WindowObject(z, ZPEKit.getGlobalFunction(z), this));

                  ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
                } catch (Exception ex) {
                  JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
              });
              break;
            }
          }
        }
        macros.put(name, code);
        sidebar.revalidate();
      };

      ZPEMacroInterface macroInterface =
          new ZPEMacroInterface(z,
              new ZPEObject[]{new TableObject(z, ZPEKit.getGlobalFunction(z), table),
                  new WindowObject(z, ZPEKit.getGlobalFunction(z), this)}, macros);

      macroInterface.addAddNewMacroButtonListener(addMacroBtn);
      macroInterface.addSaveMacroButtonListener(saveMacroBtn);
      // Run on the interface's traverse action, invalidating and repainting the table so it shows
      // its current values.
      macroInterface.setTraverseAction(new Runnable() {
        public void run() {
          table.invalidate();
          table.repaint();
        }
      });
      macroInterface.setVisible(true);
      macroInterface.setLocationRelativeTo(this);
    });

    // Rewrites the selected column row by row: m or male in any case becomes he, f or female
    // becomes she, and any other value or an empty cell is left as it is.
    sexToPronoun.addActionListener(e -> {
      int col = table.getSelectedColumn();
      if (col == -1) {
        JOptionPane.showMessageDialog(this, "You must select a column", "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      for (int i = 0; i < table.getRowCount(); i++) {
        Object v = table.getValueAt(i, col);
        if (v != null) {
          if (v.toString().equalsIgnoreCase("m") || v.toString().equalsIgnoreCase("male")) {
            table.setValueAt("he", i, col);
          } else if (v.toString().equalsIgnoreCase("f") || v.toString().equalsIgnoreCase("female")) {
            table.setValueAt("she", i, col);
          }
        }
      }
    });

    // Works like the sex conversion: he, she and they in any case become him, her and them, so She
    // becomes her; other values stay.
    subjectPronounToObjectPronoun.addActionListener(e -> {
      int col = table.getSelectedColumn();
      if (col == -1) {
        JOptionPane.showMessageDialog(this, "You must select a column", "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      for (int i = 0; i < table.getRowCount(); i++) {
        Object v = table.getValueAt(i, col);
        if (v != null) {
          if (v.toString().equalsIgnoreCase("he")) {
            table.setValueAt("him", i, col);
          } else if (v.toString().equalsIgnoreCase("she")) {
            table.setValueAt("her", i, col);
          } else if (v.toString().equalsIgnoreCase("they")) {
            table.setValueAt("them", i, col);
          }
        }
      }
    });

    setPrimaryKeyItem.addActionListener(e -> {
      setPrimaryKey();
    });

    // With no column selected there is no name to read; showChart then says so.
    generateChartOnColumnDataItem.addActionListener((ActionEvent e) -> ColumnChartView.showChart(table, table.getSelectedColumn(),
        table.getSelectedColumn() < 0 ? "" : table.getColumnName(table.getSelectedColumn())));

    generateChartOnRowDataItem.addActionListener((ActionEvent e) -> {
      // The chosen columns go to RowChartView exactly as the dialog returns them.
      ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select the columns to generate a chart on:", this, table, true);
      dialog.setVisible(true);

      Map<Integer, String> selectedColumns = dialog.getSelectedColumns();
      RowChartView.showChart(table, selectedColumns);
    });

    recordViewMenuItem.addActionListener(e -> new RecordViewDialog(this, table).setVisible(true));

    websiteItem.addActionListener(e -> {
      try {
        HelperFunctions.openWebsite("https://www.author-site.example/projects/education/etraxion/");
      } catch (URISyntaxException | IOException ex) {
        throw new RuntimeException(ex);
      }
    });

    showOutputViewerItem.addActionListener(e -> {
      // A new viewer is made on each click over the shared output lines.
      outputViewer = new OutputViewer(outputLines);
      outputViewer.setVisible(true);
    });

    aboutItem.addActionListener(e -> showAbout());

    if (!useSystemUi) {

      // Title-bar shortcuts exist only in the custom UI; requireNonNull stops construction if an
      // icon resource is missing.
      BalfTitleBar.rightPanelButton generateReports = new BalfTitleBar.rightPanelButton(
          new ImageIcon(Objects.requireNonNull(getClass().getResource("/files/reports.png"))));
      generateReports.setToolTipText("Generate Reports");

      generateReports.addActionListener(e -> generateReports());

      getTitleBar().addRightButton(generateReports);

      BalfTitleBar.rightPanelButton openTemplateEditor = new BalfTitleBar.rightPanelButton(
          new ImageIcon(Objects.requireNonNull(getClass().getResource("/files/template.png"))));
      openTemplateEditor.setToolTipText("Open template editor");

      openTemplateEditor.addActionListener((ActionEvent e) -> {
        String[] headers = new String[table.getColumnCount()];
        for (int i = 0; i < table.getColumnCount(); i++) {
          headers[i] = table.getColumnName(i);
        }

        ReportTemplateEditor.open(this, headers);
      });
      getTitleBar().addRightButton(openTemplateEditor);
    }

    cutItemContextItem.addActionListener(e -> {
      table.copyTableSelectionToClipboard();
      table.deleteSelectedCells();
    });
    copyItemContextItem.addActionListener(e -> table.copyTableSelectionToClipboard());

    deleteItemContextItem.addActionListener(e -> {
      // Removes only the lead selected row, converted to its model index because the sorter may
      // reorder rows; no undo edit is recorded for it.
      int selectedRow = table.getSelectedRow();
      if (selectedRow != -1) {
        ((DefaultTableModel) table.getModel()).removeRow(table.convertRowIndexToModel(selectedRow));
      }
    });

    hideColumnContextItem.addActionListener(e -> {
      if (table.getSelectedColumnCount() > 0) {
        table.hideSelectedColumn();
        showAllHiddenColumnsItem.setEnabled(true);
      } else {
        JOptionPane.showMessageDialog(this, "You must selected a column.", "Invalid column selection",
            JOptionPane.WARNING_MESSAGE);
      }
    });

    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Pressed and released are both checked because platforms raise the popup trigger on
        // different events.
        showPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        showPopup(e);
      }

      private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
          int row = table.rowAtPoint(e.getPoint());
          // Right-clicking a row selects it so Delete Row acts on it; a click below the last row
          // clears the selection instead.
          if (row >= 0 && row < table.getRowCount()) {
            table.setRowSelectionInterval(row, row); // Select row
          } else {
            table.clearSelection();
          }
          popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    });

    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        char keyChar = e.getKeyChar();

        // A digit on a cell with a combo-box editor starts editing and picks that item counting
        // from 1: 3 with five items picks index 2, while 0 or a number past the item count leaves
        // the choice alone. With any other editor the key is not consumed.
        if (Character.isDigit(keyChar)) {
          int selectedRow = table.getSelectedRow();
          int selectedCol = table.getSelectedColumn();

          if (selectedRow != -1 && selectedCol != -1) {
            table.editCellAt(selectedRow, selectedCol);
            Component editor = table.getEditorComponent();
            if (editor instanceof JComboBox) {
              JComboBox<?> comboBox = (JComboBox<?>) editor;
              int index = Character.getNumericValue(keyChar);
              if (index > 0 && index <= comboBox.getItemCount()) {
                comboBox.setSelectedIndex(index - 1);
              }
              comboBox.requestFocusInWindow();
              e.consume();
            }
          }
        } else if (Character.isAlphabetic(keyChar)) {
          String code = ("" + keyChar).toUpperCase();

          int selectedRow = table.getSelectedRow();
          int selectedCol = table.getSelectedColumn();

          if (selectedRow != -1 && selectedCol != -1) {
            table.editCellAt(selectedRow, selectedCol);
            Component editor = table.getEditorComponent();
            if (editor instanceof JComboBox) {
              JComboBox<?> comboBox = (JComboBox<?>) editor;
              // The loop does not stop at a match, so the last item starting with the letter wins:
              // typing a among Apple, Avocado and Banana picks Avocado. index always equals i.
              int index = 0;
              for (int i = 0; i < comboBox.getItemCount(); i++) {
                Object item = comboBox.getItemAt(i);
                if (item != null) {
                  String str = item.toString();
                  if (str.toLowerCase().startsWith(code.toLowerCase())) {
                    comboBox.setSelectedIndex(index);
                  }
                }
                index++;
              }
              comboBox.requestFocusInWindow();
              e.consume();
            }
          }
        }
      }
    });

    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // While a cell is being edited, keys belong to the editor.
        if (table.isEditing()) {
          return;
        }
        // Check if Delete or Backspace key is pressed
        if (!e.isMetaDown()) {

          // Only reached without Meta held, so Cmd combinations such as Cmd+Shift+Backspace on a
          // Mac go to their own bindings. Selected cells are cleared in view coordinates.
          if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            // Get the selected cells range
            int[] selectedRows = table.getSelectedRows();
            int[] selectedCols = table.getSelectedColumns();

            // Set the value of all selected cells to null
            for (int row : selectedRows) {
              for (int col : selectedCols) {
                // Each cleared cell fires its own UPDATE event for the undo listener.
                table.setValueAt(null, row, col);
              }
            }
            // Consumed so the table's own Delete or Backspace handling does not run as well.
            e.consume();
          }
        }
      }
    });

    // Keeps the edit-column, delete-columns and remove-entries items in step with the selection
    // and, in the custom UI, shows the selected row's id, read through its model index, in the
    // footer status; Filter Applied is put in front while the sorter has a filter.
    table.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) {

        int selectedRow = table.getSelectedRow();
        int selectedCol = table.getSelectedColumn();

        editColumnData.setEnabled(selectedCol > -1);
        deleteSelectedColumnsItem.setEnabled(selectedCol != -1);
        removeSelectedEntriesItem.setEnabled(selectedRow != -1);

        if (!useSystemUi && selectedRow != -1) {
          if (sorter.getRowFilter() == null) {
            getFooter().setStatusText("\uD83D\uDD11 " + table.getRowId(table.convertRowIndexToModel(selectedRow)));
          } else {
            getFooter().setStatusText("Filter Applied | \uD83D\uDD11 " + table.getRowId(table.convertRowIndexToModel(selectedRow)));
          }
        }

      }
    });

    // Runs once tableModel and the undo and redo menu items exist, since its listeners use them.
    startUndoService();

    // A theme saved earlier is loaded at start; a file that fails to load is ignored and the item
    // keeps its Choose a Theme label.
    if (new File(themePath).exists()) {
      try {
        setTheme(UITheme.loadFromFile(themePath));
        chooseATheme.setText("Remove current Theme");
      } catch (Exception ignored) {
      }
    }

    // The menu is attached again now that every menu is filled.
    if (HelperFunctions.isMac() && useMacMenuBar) {
      setJMenuBar(menuBar.toJMenuBar());
    } else {
      setMenu(menuBar);
    }
  }

  /**
   * Rebuilds the submenu from the manager each time; choosing an entry records it again before
   * opening it, and the submenu is hidden while the list is empty.
   */
  private void updateRecentFiles() {
    recentFiles.removeAll();
    for (String filePath : recentFilesManager.getRecentFiles()) {
      BalfMenuBar.MenuItem item = new BalfMenuBar.MenuItem(filePath, menuBar);

      item.addActionListener(e -> {
        recentFilesManager.addRecentFile(filePath);
        openFile(filePath);
      });
      recentFiles.add(item);
    }
    recentFiles.setVisible(!recentFilesManager.getRecentFiles().isEmpty());
  }

  private void updateUndoMenuItem() {
    if (undoMenuItem == null) {
      return;
    }
    if (undoManager.canUndo()) {
      undoMenuItem.setEnabled(true);
      // UndoManager's presentation name already starts with Undo, so that prefix is stripped
      // before adding it back: a cell edit shows Undo Cell Edit rather than Undo Undo Cell Edit.
      undoMenuItem.setText("Undo " + undoManager.getUndoPresentationName().replace("Undo ", ""));
    } else {
      undoMenuItem.setEnabled(false);
      undoMenuItem.setText("Undo");
    }

    if (redoMenuItem == null) {
      return;
    }

    if (undoManager.canRedo()) {
      redoMenuItem.setEnabled(true);
      redoMenuItem.setText("Redo " + undoManager.getRedoPresentationName().replace("Redo ", ""));
    } else {
      redoMenuItem.setEnabled(false);
      redoMenuItem.setText("Redo");
    }
  }

  /**
   * Records cell edits in the same UndoManager as the Edit menu, which the table's Ctrl/Cmd+Z and
   * Y bindings drive too.
   */
  private void startUndoService() {
    // One-element array so the listeners below can both write and read it. It holds the selected
    // cell's value as caught on the last key or mouse press, which the model listener takes as the
    // value before an update.
    final Object[] previousValueHolder = new Object[1];

    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        if (row != -1 && col != -1) {
          previousValueHolder[0] = table.getValueAt(row, col);
        }
      }
    });

    table.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        if (row != -1 && col != -1) {
          previousValueHolder[0] = table.getValueAt(row, col);
        }
      }
    });

    tableModel.addTableModelListener(e -> {
      // Only updates become undo steps; inserted and removed rows are covered by the edits the
      // menu actions record.
      if (e.getType() != TableModelEvent.UPDATE) {
        return;
      }

      int row = e.getFirstRow();
      int col = e.getColumn();
      // Events that name no single cell, such as those with TableModelEvent.ALL_COLUMNS as column,
      // or that point past the model, are skipped.
      if (row < 0 || col < 0 || row >= tableModel.getRowCount() || col >= tableModel.getColumnCount()) {
        return;
      }

      // CALCULATED cells follow the cells they are computed from, so their recomputes are no steps.
      int viewCol = table.convertColumnIndexToView(col);
      if (viewCol > -1 && table.getColumnData().get(viewCol).getType() == DataTable.ColumnType.CALCULATED) {
        return;
      }

      final Object newValue = tableModel.getValueAt(row, col);
      final Object oldValue = previousValueHolder[0];

      // An update that leaves the value as it was, such as retyping the same text, records no
      // step.
      if (!Objects.equals(oldValue, newValue)) {
        undoManager.addEdit(new AbstractUndoableEdit() {
          final Object before = oldValue;
          final Object after = newValue;

          @Override
          public void undo() throws CannotUndoException {
            super.undo();
            // Written as a typed edit is, so the row's CALCULATED cells follow. Holding the value
            // written keeps this write from being recorded as a new edit.
            previousValueHolder[0] = before;
            table.setValueAt(before, table.convertRowIndexToView(row), table.convertColumnIndexToView(col));
          }

          @Override
          public void redo() throws CannotRedoException {
            super.redo();
            // As in undo, the written value is held first so the update it fires compares equal
            // and is not recorded.
            previousValueHolder[0] = after;
            table.setValueAt(after, table.convertRowIndexToView(row), table.convertColumnIndexToView(col));
          }

          @Override
          public String getPresentationName() {
            return "Cell Edit";
          }
        });
        updateUndoMenuItem();
      }
    });

    // Same UndoManager and label refresh as the Edit menu, bound on the table so the keys work
    // while it or its editor has focus.
    InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am = table.getActionMap();

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
        "Undo");
    am.put("Undo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (undoManager.canUndo()) {
          undoManager.undo();
        }
        updateUndoMenuItem();
      }
    });

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
        "Redo");
    am.put("Redo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (undoManager.canRedo()) {
          undoManager.redo();
        }
        updateUndoMenuItem();
      }
    });
  }

  /**
   * Assembles the About text from the build details of this program and ZPECore and shows it
   * application-modal with the large logo and a website button; a failure to open the site is
   * reported in a dialog.
   */
  private void showAbout() {
    String msg = "";
    msg += "eTraxion version " + eTraxion.getVersionNumber() + " [" + eTraxion.VERSION_NAME + "]\n";
    msg += "Built on: " + eTraxion.getBuildDate() + " at " + eTraxion.getBuildTime() + "\n";
    msg += "Copyright A Morgan 2025\n";
    msg += "\n";
    msg += "Powered by: \n";
    msg += "ZPE version 1.13.9." + ZPECore.getBuildVersion() + " [Gillygate]\n";
    msg += "Built on: " + ZPECore.getBuildDate() + " at " + ZPECore.getBuildTime() + "\n";
    msg += "Copyright Alex R Morgan 2011 - 2025";
    msg += "\n\nFor more information visit\nhttps://www.author-site.example/projects/education/etraxion/";

    BalfButton btnVisitWebsiteButton = new BalfButton("Visit website", 15);
    btnVisitWebsiteButton.addActionListener(e -> {
      try {
        HelperFunctions.openWebsite("https://www.author-site.example/projects/education/etraxion/");
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(getContentPane(), "Could not open the author-site.example website", "Failure",
            JOptionPane.ERROR_MESSAGE);
      }
    });

    JOptionPane op = new JOptionPane(
        new BalfAboutDialog("eTraxion", msg, btnVisitWebsiteButton).getContentPane(),
        JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, logoFull, new String[]{});
    JDialog dlg = op.createDialog(this, "About eTraxion");
    dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    dlg.setVisible(true);
  }

  private void switchOnDarkMode() {
    BalfLafManager.getInstance().toggleDarkMode(true);
  }

  private void switchOffDarkMode() {
    BalfLafManager.getInstance().toggleDarkMode(false);
  }

  /**
   * Asks for the output path first, adding .docx when missing, then for the columns to include;
   * without a selection nothing is written. The document is built from template and the chosen
   * columns, then opened with the desktop's default program when that is supported.
   */
  void generateReports() {

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Save File");
    fileChooser.setFileFilter(new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"));

    int result = fileChooser.showSaveDialog(null);
    if (result == JFileChooser.APPROVE_OPTION) {
      File selectedFile = fileChooser.getSelectedFile();

      if (!selectedFile.getName().toLowerCase().endsWith(".docx")) {
        selectedFile = new File(selectedFile.getAbsolutePath() + ".docx");
      }

      String fullPath = selectedFile.getAbsolutePath();
      ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select columns to include in the report:", this,
          table, true);
      dialog.setVisible(true);

      Map<Integer, String> selectedColumns = dialog.getSelectedColumns();

      if (selectedColumns != null) {
        ReportGenerator.exportTableToWord(template, table, new File(fullPath), selectedColumns,
            table.getColumnData());
        if (Desktop.isDesktopSupported()) {
          try {
            Desktop.getDesktop().open(new File(fullPath));
          } catch (IOException ignored) {

          }
        }
      } else {
        JOptionPane.showMessageDialog(this, "No columns were picked.", "Failure", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Shows the report for the selected row, or a fixed message when none is selected, reusing one
   * ReportView once it exists.
   */
  private void openReportView() {
    String report = "No row selected";
    if (table.getSelectedRow() > -1) {
      report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table,
          table.getColumnData());
    }

    if (linkedReporter == null) {
      linkedReporter = new ReportView(this, report);
      linkedReporter.setVisible(true);
    } else {
      linkedReporter.setContent(report);
      linkedReporter.setVisible(true);
    }
  }

  private void loadMacros(Connection conn) {
    // Existing macros and their buttons are cleared first so loading a second file doesn't add to
    // the first one's.
    sidebarMacroContainer.setVisible(false);
    sidebarMacroButtons.removeAll();
    macros.clear();

    // Reads every row of the macros table by macro_id and code. An SQLException is printed and
    // leaves the macros empty and their panel hidden.
    try (Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM macros")) {
      // One runtime for the objects handed to every loaded macro; each click still interprets in a
      // new ZPERuntimeEnvironment.
      ZPERuntimeEnvironment z = new ZPERuntimeEnvironment(3);
      while (rs.next()) {
        String macroName = rs.getString("macro_id");
        String code = rs.getString("code");
        BalfButton b = new BalfButton(macroName, 7);
        b.addActionListener(e1 -> {
          try {
            Map<String, ZPEType> vars = new HashMap<>();
            vars.put("table",
                new TableObject(z, ZPEKit.getGlobalFunction(z), table));
            vars.put("window", new WindowObject(z, ZPEKit.getGlobalFunction(z), this));
            ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        });

        this.macros.put(macroName, code);
        sidebarMacroContainer.setVisible(true);
        sidebarMacroButtons.add(b);
        sidebarMacroButtons.revalidate();
      }
    } catch (SQLException e) {
      System.err.println(e.getMessage());
    }

  }

  // The file chooser of the import menus and the password prompt of a .pdb open, each modal, in
  // methods of their own so that a test can answer them in place of the user.
  int showOpenDialog(JFileChooser fileChooser) {
    return fileChooser.showOpenDialog(null);
  }

  String askPassword() {
    // Returns an empty string when the dialog is not confirmed.
    String tmpPassword = "";
    PasswordEntryDialog dialog = new PasswordEntryDialog(null);
    dialog.setVisible(true); // This will block until the dialog is closed
    if (dialog.isConfirmed()) {
      tmpPassword = dialog.getPassword();
    }
    return tmpPassword;
  }

  // The macro name prompt, modal, in a method of its own so that a test can answer it in place of
  // the user. Cancelling gives null.
  String askMacroName(String currentName) {
    return JOptionPane.showInputDialog("Enter the macro name:", currentName);
  }

  // The message shown when a file cannot be opened, modal, in a method of its own so that a test
  // can take it in place of the user.
  void showOpenError() {
    JOptionPane.showMessageDialog(this,
        "Error. Opening this file was unsuccessful. This file could have a different format to the data format (error 0x1).",
        "Error opening file.", JOptionPane.ERROR_MESSAGE);
  }

  void openFile(String filePath) {
    // A path that no longer exists, such as a stale recent entry, is ignored without a message.
    if (!new File(filePath).exists()) {
      return;
    }

    try {
      String name;
      // The extension decides the path: .db opens directly, .pdb asks for the password and
      // decrypts first, and anything else is an open error. Any exception along the way ends in
      // showOpenError.
      if (filePath.endsWith(".db")) {
        try (Connection conn = eTraxionHelperFunctions.getConnection(filePath)) {
          loadMacros(conn);
          name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }

      } else if (filePath.endsWith(".pdb")) {
        try {

          // The password is padded to 16 with padString before use. Any failure from reading,
          // decrypting or loading ends in showOpenError and leaves password as it was.
          String tmpPassword = askPassword();
          byte[] content = FileHelperFunctions.readFile(filePath);
          byte[] decrypted = (byte[]) HelperFunctions.readEncryptedObject(
              content, HelperFunctions.padString(tmpPassword, 16));
          // The decrypted database goes to tmp.db under the install path because the connection
          // needs a file. It is closed and deleted after loading, whether or not loading worked.
          FileHelperFunctions.writeByteFile(eTraxion.INSTALL_PATH + "/tmp.db", decrypted);
          try (Connection conn = eTraxionHelperFunctions.getConnection(eTraxion.INSTALL_PATH + "/tmp.db")) {
            loadMacros(conn);
            name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
          } finally {
            new File(eTraxion.INSTALL_PATH + "/tmp.db").delete();
          }
          // The next save is protected with the same password.
          password = tmpPassword;
        } catch (Exception ex) {
          showOpenError();
          return;

        }
      } else {
        showOpenError();
        return;
      }

      // The steps from here run only after a successful load, when the connection is already
      // closed.
      table.autoResizeColumnWidths();

      table.removeToLastRow();

      if (name != null) {
        if (getTitleBar() != null) {
          getTitleBar().setLabelText(name);
        }
      }

      // Watches the file's folder; a new watcher thread starts on every successful open.
      FileWatcherThread watcher = new FileWatcherThread(Paths.get(new File(filePath).getParent()),
          filePath);
      watcher.start();

      recentFilesManager.addRecentFile(filePath);
      updateRecentFiles();

      // Hidden columns from the previous file are cleared and their menu items disabled.
      hideColumnContextItem.setEnabled(false);
      hideColumnItem.setEnabled(false);
      showAllHiddenColumnsItem.setEnabled(false);
      table.clearHiddenColumns();

      table.reload();
      // Set last, so a failed open keeps the previous file as current.
      currentFile = filePath;
    } catch (Exception ex) {
      showOpenError();
    }
  }

  /**
   * Opens the key dialog with the current key columns preselected. A cancelled or empty choice
   * keeps the existing key; otherwise the chosen names replace it in the dialog's order.
   */
  private void setPrimaryKey() {
    ArrayList<Integer> selected = new ArrayList<>();

    for (String s : table.getPrimaryKeyColumns()) {
      selected.add(table.findColumn(s));
    }

    ColumnSelectionDialog c = new ColumnSelectionDialog(
        "Select the keys to compose the unique key from:",
        this, table, selected, false);
    c.setVisible(true);

    ArrayList<String> selectedColumns = new ArrayList<>();
    if (c.getSelectedColumns() == null || c.getSelectedColumns().isEmpty()) {
      return;
    }
    for (Map.Entry<Integer, String> col : c.getSelectedColumns().entrySet()) {
      selectedColumns.add(col.getValue());
    }
    table.setPrimaryKeyColumns(selectedColumns, false);
  }

  boolean saveFile(String fullPath) {

    // A table without columns is refused with a message and false.
    if (!table.getColumnData().isEmpty()) {

      if (table.getPrimaryKeyColumns() == null || table.getPrimaryKeyColumns().isEmpty()) {
        // Asks for a key when none is set; if that is cancelled, saving carries on without one.
        setPrimaryKey();
      }

      String path = fullPath;

      // A protected save first writes the database to tmp.db under the install path, then encrypts
      // that file's bytes to the chosen path with .db changed to .pdb, so marks.db becomes
      // marks.pdb.
      if (password != null) {
        path = eTraxion.INSTALL_PATH + "/tmp.db";
      }

      try (Connection conn = eTraxionHelperFunctions.getConnection(path)) {
        // The last argument is true when saving to a path other than the current file.
        eTraxionHelperFunctions.saveCellsTableWithDynamicColumns(getTitleBar().getLabelText(), table, conn,
            table.getFullColumnData(), !fullPath.equals(currentFile));
        eTraxionHelperFunctions.saveMacros(conn, this.macros);

        eTraxionHelperFunctions.saveSetting(conn, "template", template);

        if (password != null) {
          try {
            byte[] content = FileHelperFunctions.readFile(path);
            byte[] encrypted = HelperFunctions.writeEncryptedObject(content,
                HelperFunctions.padString(password, 16));

            FileHelperFunctions.writeByteFile(fullPath.replace(".db", ".pdb"), encrypted);

            // Returns true once the temporary file is deleted; any failure while encrypting or
            // writing returns false.
            if (new File(path).delete()) {
              return true;
            }
          } catch (Exception e) {
            return false;
          }
        }
      } catch (SQLException e) {
        // SQL failures are shown with their message and return false.
        JOptionPane.showMessageDialog(this, "SQL exception " + e.getMessage(), "Error saving file.",
            JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // A plain save records its path as the current file.
      currentFile = fullPath;
      return true;
    } else {
      JOptionPane.showMessageDialog(this, "Error saving the file as there is nothing in it.",
          "Error saving file", JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  private void updateReporter() {
    // The preview needs a selected cell, Show Map Previews checked, and a column editor that is a
    // DefaultCellEditor around a MapComboBox; in every other case the preview window is hidden if
    // it exists.
    int selectedRow = table.getSelectedRow();
    int selectedCol = table.getSelectedColumn();

    if (selectedRow != -1 && selectedCol != -1) {
      if (showMapPreview != null && showMapPreview.isSelected()) {
        TableColumn column = table.getColumnModel().getColumn(selectedCol);
        javax.swing.table.TableCellEditor editor = column.getCellEditor();
        if (editor instanceof DefaultCellEditor) {
          Component comp = ((DefaultCellEditor) editor).getComponent();
          if (comp instanceof DataTable.MapComboBox) {
            JComboBox<String> comboBox = (JComboBox<String>) comp;
            // Find the index of the cell's value in the combo box
            int selected = -1;
            DataTable.DataColumn d = table.getColumnData().get(selectedCol);
            ZPEMap data = (ZPEMap) d.getJsonData();

            // Finds the cell value's position among the combo items, looking at no more items than
            // the map holds; an empty cell throws in requireNonNull, the exception is ignored and
            // selected stays -1.
            for (int i = 0; i < data.size(); i++) {
              try {
                String v = Objects.requireNonNull(table.getValueAt(selectedRow, selectedCol)).toString();
                if (comboBox.getItemAt(i).equals(v)) {
                  selected = i;
                  break;
                }
              } catch (Exception ignored) {

              }
            }

            HashMap<String, String> colData = new HashMap<>();

            HashMap<Integer, ZPEType> parsedColumnData = ReportGenerator.parseColumnData(table.getColumnData());

            // Each map key is paired with its value run through parseTemplate for the selected
            // row, so the preview shows the text each option would give.
            for (ZPEType s : data) {
              colData.put(s.toString(),
                  ReportGenerator.parseTemplate(data.get(s).toString(), table,
                      table.getSelectedRow(), parsedColumnData));
            }

            // The window is created once and afterwards only given new options.
            if (floatingOptionsWindow == null) {
              floatingOptionsWindow = new MapViewSelector(this, table, colData, selected);
            } else {
              floatingOptionsWindow.setOptions(colData, selected);
            }

            floatingOptionsWindow.setVisible(true);
            floatingOptionsWindow.setAlwaysOnTop(true);
          } else {
            if (floatingOptionsWindow != null) {
              floatingOptionsWindow.setVisible(false);
            }
          }
        } else {
          if (floatingOptionsWindow != null) {
            floatingOptionsWindow.setVisible(false);
          }
        }
      } else {
        if (floatingOptionsWindow != null) {
          floatingOptionsWindow.setVisible(false);
        }
      }
    } else {
      if (floatingOptionsWindow != null) {
        floatingOptionsWindow.setVisible(false);
      }
    }

    // Once a ReportView exists it follows the selection, and is shown again if it was hidden.
    if (linkedReporter != null) {
      String report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table,
          table.getColumnData());
      if (linkedReporter != null) {
        linkedReporter.setContent(report);
        if (!linkedReporter.isVisible()) {
          linkedReporter.setVisible(true);
        }
      }
    }
  }

  /**
   * Writes props to gui.properties under the install path with Properties.store; failures are
   * logged through ZPECore rather than shown. propertiesChanged is not reset here, so later calls
   * write again.
   */
  public void saveGUISettings(Properties props) {
    // Nothing is written until setProperty has been called or the constructor finds the file missing.
    if (propertiesChanged) {
      String path = eTraxion.INSTALL_PATH + "gui.properties";
      try (OutputStream output = new FileOutputStream(path)) {
        props.store(output, "This is a list of properties for the ZPE GUI editor and can be modified manually.");

      } catch (Exception e) {
        ZPECore.log("Error saving GUI settings. " + e.getMessage());
      }
    }
  }

  public void closeUp() {
    // The file is read back first, so values saved in the properties editor are kept.
    try {
      guiProperties = HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "gui.properties");
    } catch (IOException ignored) {
    }
    // Size and position come from getNormalFrameSize and getNormalFrameLocation, with the
    // maximised state kept apart under MAXIMISED.
    setProperty("HEIGHT", "" + getNormalFrameSize().getHeight());
    setProperty("WIDTH", "" + getNormalFrameSize().getWidth());
    setProperty("XPOS", "" + getNormalFrameLocation().getX());
    setProperty("YPOS", "" + getNormalFrameLocation().getY());
    if (isMaximised()) {
      setProperty("MAXIMISED", "true");
    } else {
      setProperty("MAXIMISED", "false");
    }

    saveGUISettings(guiProperties);
  }

  /**
   * Every setting change goes through here so the next saveGUISettings call actually writes.
   */
  public void setProperty(String name, String value) {
    guiProperties.setProperty(name, value);
    propertiesChanged = true;
  }
}
