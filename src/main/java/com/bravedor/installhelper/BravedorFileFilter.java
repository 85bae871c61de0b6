/*
 * Accepts every directory and any file whose absolute path, upper-cased first, ends in .IP, so a
 * Swing file chooser shows .ip licence files regardless of case.
 */
package com.bravedor.installhelper;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class BravedorFileFilter extends FileFilter {
	
//	 Accept all directories and all ip files.
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        // Upper-casing the path makes names like a.ip, a.IP and a.Ip all match.
        String path = f.getAbsolutePath().toUpperCase();
        if (path != null && path.endsWith(".IP")) {
            return true;
        } else {
        	return false;
        }
    }

    public String getDescription() {
        return "braveDor license (*.ip)";
    }



   
}
