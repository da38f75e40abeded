package net.miritec.audibook;

import android.net.Uri;

import org.w3c.dom.NodeList;

import net.miritec.audibook.db.Database;
import net.miritec.audibook.util.AsyncCallbackResult;

/**
 * Client of the AudiBook online service. Every request is a GET of its base address (the
 * online_service_url setting) with the action and its parameters; the answer is an XML document
 * delivered on the UI thread.
 */
public class AudiBookOnline {

    public enum ACTION {
        LOGIN, INFO, METADATA, REPORT, MODERATOR
    }

    /**
     * Logs in with the user's uid and logs the messages the service has for the user.
     */
    public void loginAndCheckForMessages(Database db) {
        load(ACTION.LOGIN, "uid=" + Uri.encode(db.getSetting("uid")), new AsyncCallbackResult<XMLDocument>() {
            @Override
            public void onResult(XMLDocument xml) {
                logTexts(xml, "message");
            }
        });
    }

    /**
     * Asks for what the service knows of a playlist's track, and logs it.
     */
    public void getAdditionalPlaylistInfo(String uri, int trackIndex) {
        load(ACTION.INFO, "uri=" + Uri.encode(uri) + "&track=" + trackIndex, new AsyncCallbackResult<XMLDocument>() {
            @Override
            public void onResult(XMLDocument xml) {
                logTexts(xml, "info");
            }
        });
    }

    public void report(String uri, String reason) {
        load(ACTION.REPORT, "uri=" + Uri.encode(uri) + "&reason=" + Uri.encode(reason), null);
    }

    public void requestModerator(String email) {
        load(ACTION.MODERATOR, "email=" + Uri.encode(email), null);
    }

    /**
     * @param params the action's parameters, as "name=value" pairs joined by '&'
     */
    public void load(ACTION action, String params, AsyncCallbackResult<XMLDocument> callback) {
        String base = MainActivity.getActivity().getString(R.string.online_service_url);
        XMLDocument.buildFromUrl(base + "?action=" + action.name().toLowerCase() + "&" + params, callback);
    }

    private static void logTexts(XMLDocument xml, String tag) {
        if (xml.getDocumentElement() == null) return;
        NodeList nodes = xml.getDocumentElement().getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Logger.i("ABO", "AudiBook online: " + nodes.item(i).getTextContent());
        }
    }
}
