/*
 * Gives ZPE scripts a "window" structure bound to one ReportBuilderMain, with three commands:
 * save, open and display. Save and open pass a filename to the window's saveFile and openFile, and
 * display shows text in a message dialog owned by that window. Every command reads its single
 * string argument by name and returns true once the call returns.
 */
package solnotra.etraxion.reporting;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;

import javax.swing.JOptionPane;

public class WindowObject extends ZPEStructure {

    /**
     * The window that all three commands act on, fixed when the structure is built.
     */
    ReportBuilderMain window;

    protected WindowObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, ReportBuilderMain window) {
        super(z, parent, "window");
        this.window = window;
        this.setId("window");
        this.addNativeMethod("save", new save_Command());
        this.addNativeMethod("open", new open_Command());
        this.addNativeMethod("display", new display_Command());
    }

    class save_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"filename"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            // The filename is passed as given; whatever saveFile does with a bad path is up to it,
            // and true comes back once it returns.
            String file = params.get("filename").toString();

            window.saveFile(file);

            return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 0;
    }

    @Override
    public String getName() {
        return "save";
    }
}

 class open_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"filename"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            // As with save, the text of the filename goes straight to openFile, and the result is
            // true whenever that call returns without throwing.
            String file = params.get("filename").toString();

            window.openFile(file);
            
            return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 0;
    }

    @Override
    public String getName() {
        return "open";
    }
}

 class display_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"text"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            String text = params.get("text").toString();

            // JOptionPane.showMessageDialog is modal, so the script waits here until the dialog is
            // dismissed; the window is its owner for placement.
            JOptionPane.showMessageDialog(window, text);

            return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 0;
    }

    @Override
    public String getName() {
        return "display";
    }
}
    
}
