// Stand-in for Chaquopy's com.chaquo.python.Python: instead of an embedded interpreter it runs Debian's python3
// (system property "python.executable", default /usr/bin/python3) on the app's own modules, found in the folder
// named by system property "python.module.dir" (default "src/main/python").
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import java.io.File;

public final class Python {
    private static Python instance;

    private Python() {
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** The module {@code <python.module.dir>/<name>.py}; a missing file fails as Python's import would. */
    public PyObject getModule(String name) {
        File file = new File(System.getProperty("python.module.dir", "src/main/python"), name + ".py");
        // Only a <name>.py file counts here, so packages and dotted names, which import finds,
        // fail.
        if (!file.isFile()) throw new PyException("ModuleNotFoundError: No module named '" + name + "'");
        return new PyObject(file.getAbsoluteFile().getParentFile(), name, null);
    }
}
