/*
 * Downloads an RSS feed in the background and turns each item element into an HTMLRemoverBean
 * holding title, tag-stripped description, link and publication date. Results are kept in the
 * vectParse field rather than returned, so callers read them from the task in onPostExecute. A
 * network or XML error leaves the list empty. An item whose fields can't all be read is skipped,
 * and the rest are kept.
 */
package de.dallavo.buggyfit.Blog;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RSS extends AsyncTask<String, Void, RSS> {

    /**
     * Plain holder for one feed item. The content field is not set by this class.
     */
    public class HTMLRemoverBean {
        public String title;
        public String description;
        public String link;
        public String pubdate;
        public String content;
    }
    HTMLRemoverBean objBean;
    Vector<HTMLRemoverBean> vectParse;

    @Override
    public RSS doInBackground(String... strings) {
        NodeList nList = null;
        try {
            // Created first so that the list exists, empty, even when the download or the parse
            // fails.
            vectParse = new Vector<HTMLRemoverBean>();
            URL url = new URL(strings[0]);
            URLConnection urlCn = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlCn.getInputStream()));
            String line = "";
            String pageText = "";
            while ((line = reader.readLine()) != null) {
                pageText += line + "\n";
            }
            reader.close();
            InputStream is = url.openStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            is.close();
            // normalize merges adjacent text nodes, so the first child that getTagValue reads
            // holds the whole plain text of a tag.
            doc.getDocumentElement().normalize();
            nList = doc.getElementsByTagName("item");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(nList != null) {
            for (int i = 0; i < nList.getLength(); i++) {
                try {
                    Node nNode = nList.item(i);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        objBean = new HTMLRemoverBean();
                        objBean.title = getTagValue("title", eElement);
                        objBean.description = getTagValue("description", eElement);
                        // strip HTML tags from the description
                        objBean.description = objBean.description.replaceAll("\\<.*?\\>", "");
                        objBean.link = getTagValue("link", eElement);
                        objBean.pubdate = getTagValue("pubDate", eElement);
                        // added once all fields are read, so an item missing one is left out
                        vectParse.add(objBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Always null; the parsed items are left in vectParse.
        return null;
    }
    /**
     * Returns the value of the first child of the first descendant named sTag. A missing or empty
     * tag throws here, and the caller's catch then drops that item.
     */
    private String getTagValue(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }
}
