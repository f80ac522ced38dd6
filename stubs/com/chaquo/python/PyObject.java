// Stand-in for Chaquopy's com.chaquo.python.PyObject: either a module of the app (callAttr runs one of its functions in
// a python3 process, arguments as JSON on stdin) or a function's result (toString() is Python's str() of it).
package com.chaquo.python;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Chaquopy's PyObject, which holds a live object in an embedded interpreter, each callAttr
 * here starts a new python3 process that imports the module afresh, so module state never carries
 * over between calls, arguments must be JSON-encodable, and a result keeps only its str() text.
 */
public final class PyObject {
    private static final String RUNNER = String.join("\n",
        "import importlib, json, sys",
        "out = sys.stdout",
        "sys.stdout = sys.stderr",
        "sys.path.insert(0, sys.argv[1])",
        "try:",
        "    args = json.loads(sys.stdin.read())",
        "    result = getattr(importlib.import_module(sys.argv[2]), sys.argv[3])(*args)",
        "    reply = {'none': True} if result is None else {'result': str(result)}",
        "except BaseException as e:",
        "    text = str(e)",
        "    reply = {'error': type(e).__name__ + (': ' + text if text else '')}",
        "out.write(json.dumps(reply))",
        "out.flush()",
        "");

    private final File moduleDir;
    private final String module;
    private final String text;

    PyObject(File moduleDir, String module, String text) {
        this.moduleDir = moduleDir;
        this.module = module;
        this.text = text;
    }

    /** Calls function {@code name} of this module; returns null for None, a Python exception throws PyException. */
    public PyObject callAttr(String name, Object... args) {
        // A result object has no attributes in this stub: any callAttr on it throws
        // AttributeError, whereas Chaquopy would call the method on the real Python object.
        if (module == null) throw new PyException("AttributeError: '" + text + "' has no attribute '" + name + "'");
        JSONArray json = new JSONArray();
        for (Object arg : args) json.put(arg == null ? JSONObject.NULL : JSONObject.wrap(arg));
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("python.executable", "/usr/bin/python3"),
            "-c", RUNNER, moduleDir.getPath(), module, name);
        builder.environment().put("PYTHONIOENCODING", "utf-8");
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new PyException("OSError: " + e.getMessage());
        }
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        Thread drain = new Thread(() -> copy(process.getErrorStream(), stderr), "python-stderr");
        drain.setDaemon(true);
        drain.start();
        try {
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The process ended before reading its arguments; its exit status tells why.
            }
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            copy(process.getInputStream(), stdout);
            int status = process.waitFor();
            drain.join();
            String output = stdout.toString(StandardCharsets.UTF_8.name());
            JSONObject reply;
            try {
                reply = new JSONObject(output);
            } catch (JSONException e) {
                throw new PyException("SystemError: python3 exited with status " + status + ": "
                    + stderr.toString(StandardCharsets.UTF_8.name()).trim());
            }
            if (reply.has("error")) throw new PyException(reply.getString("error"));
            if (reply.has("none")) return null;
            return new PyObject(null, null, reply.getString("result"));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PyException("KeyboardInterrupt: the calling thread was interrupted");
        } catch (IOException | JSONException e) {
            throw new PyException("OSError: " + e.getMessage());
        } finally {
            process.destroy();
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                synchronized (out) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException ignored) {
            // The stream closes when the process ends.
        }
    }

    @Override
    public String toString() {
        return module != null ? "<module '" + module + "'>" : text;
    }
}
