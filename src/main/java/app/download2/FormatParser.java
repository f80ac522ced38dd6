package app.download2;

import com.fenbenex.video_harbor.MainActivity;
import helpers.DownloadSourceJson;

import app.builders.ResultList;
import app.helpers.ListHelpers;

import java.io.File;
import java.util.List;

import kotlin.jvm.internal.FunctionReferenceImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FormatParser {

    public final MainActivity activity;

    public FormatParser(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Function reference to refreshDownloadSources with arity 2. equals and hashCode rely on it,
     * so two parsers are equal when their references are equal.
     */
    public final FunctionReferenceImpl functionReference() {
        return new FunctionReferenceImpl(2, this.activity, MainActivity.class, "refreshDownloadSources", "refreshDownloadSources(Ljava/lang/String;Ljava/lang/String;)Ljava/util/List;", 0);
    }

    // Parses the page again, with the page itself as referer and the given cookies.
    public final List refreshDownloadSources(String url, String cookies) throws JSONException {
        MainActivity mainActivity = this.activity;
        String json;
        // Python calls go through lock so this parse does not run alongside others that use
        // the same lock.
        synchronized (mainActivity.lock) {
            String nativeLibraryDir = mainActivity.getApplicationInfo().nativeLibraryDir;
            json = mainActivity.getPythonModule().callAttr("parse_url", url, new File(nativeLibraryDir, "libqjs.so").getAbsolutePath(), null, url, cookies).toString();
        }
        // The JSON must hold a "formats" array, or a JSONException is thrown. An empty array gives
        // an empty list.
        JSONArray jSONArray = new JSONObject(json).getJSONArray("formats");
        ResultList formatList = new ResultList(10);
        int length = jSONArray.length();
        for (int index = 0; index < length; index++) {
            JSONObject jSONObject = jSONArray.getJSONObject(index);
            formatList.add(DownloadSourceJson.fromJson(jSONObject));
        }
        // The list is passed to ListHelpers.build before it is returned.
        return ListHelpers.build(formatList);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof FormatParser) {
            return functionReference().equals(((FormatParser) obj).functionReference());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return functionReference().hashCode();
    }
}
