/*
 * Debug helper that shows a molecule in a 3D viewer window loaded by reflection, with optional
 * per-atom labels (atom indexes or locants) and selected atoms. One static frame is shared by all
 * calls, so a new display is skipped while a window is visible. waitForDisplay blocks the caller
 * until the shown window has opened and then closed.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MoleculeGraph;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

class DebugUtil {
    private static JFrame mspaceFrame;
    private static boolean mspaceShowing;

    static void displayMolecule(final MoleculeGraph mol) {
        displayMolecule(mol, null, null);
    }
    
    static void displayMoleculeIndexes(final MoleculeGraph mol) {
        String[] labels = new String[mol.getAtomCount()];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = Integer.toString(i);
        }
        displayMolecule(mol, labels, null);
    }
    
    static void displayNumbering(final MoleculeGraph mol, final int[] numbering) {
        String[] labels = new String[numbering.length];
        for (int i = 0; i < numbering.length; ++i) {
            labels[i] = Util.locant(numbering[i]);
        }

        displayMolecule(mol, labels, null);
    }

    /**
     * Returns at once while a window is open; labels become a list for the viewer's
     * createAtomLabels call.
     */
    static void displayMolecule(final MoleculeGraph mol, Object[] labelsArray, final int[] selected) {
        if (mspaceFrame != null && mspaceFrame.isVisible()) {
            return;
        }
        final MoleculeGraph m = (MoleculeGraph)mol.clone();
        final ArrayList labels;
        if (labelsArray == null)
            labels = null;
        else
            labels = new ArrayList(Arrays.asList(labelsArray));

        try {
            // If the viewer GUI class is absent, the error is printed and nothing is shown.
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (ClassNotFoundException cne) {
           System.err.println(cne.toString());
           return;
        }
        try {
            JPanel spacePanel = new JPanel();
            spacePanel.setSize(400, 400);
            Class MSpaceEasyClass = Class.forName("beldetia.marvin.space.MSpaceEasy");
            Constructor c = MSpaceEasyClass.getConstructor(new Class[] {Boolean.TYPE});
            CallbackIface mspace = (CallbackIface)c.newInstance(new Object[] {Boolean.TRUE});
            mspace.callback("addCanvas", spacePanel);
            mspace.callback("addPopupMenu", null);
            mspace.callback("setLicenseKey", null);
            mspace.callback("setSize", new Object[] {new Integer(800), new Integer(600)});
            mspace.callback("setProperty", new Object[] {"SynchronMode", "true"});
            mspace.callback("setProperty", new Object[] {"Ligand.DrawType", "BallAndWire"});

            final Object gc = mspace.callback("addMoleculeTo", new Object[] {m, new Integer(0)});
            if (labels != null)
                mspace.callback("createAtomLabels", new Object[] {gc, labels});
            if (selected != null) {
                // selectAtom is looked up on the object returned by addMoleculeTo and invoked once
                // per selected atom index.
                Method selectAtom = gc.getClass().getMethod("selectAtom", new Class[] {Integer.TYPE});
                for (int i = 0; i < selected.length; ++i) {
                        selectAtom.invoke(gc, new Object[] {new Integer(selected[i])});
                }
            }

            mspaceFrame = new JFrame();
            mspaceFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            mspaceFrame.getContentPane().add(spacePanel);
            mspaceFrame.pack();
            mspaceFrame.show();
            // Set only after the frame is shown; waitForDisplay reads and clears it.
            mspaceShowing = true;
        } catch (Exception e) {
            // Any reflection or viewer failure is printed, and no frame is recorded as showing.
            e.printStackTrace(System.err);
        }
    }

    /**
     * Returns at once unless a window was shown since the last wait. It polls every 100 ms until
     * the frame is visible, clears the flag, then polls until the frame is closed; interruptions
     * are ignored.
     */
    static void waitForDisplay() {
        if (mspaceFrame == null || !mspaceShowing)
            return;

        while (mspaceShowing && !mspaceFrame.isVisible()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {}
        }

        mspaceShowing = false;
        
        while (mspaceFrame.isVisible()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {}
        }
    }
}
