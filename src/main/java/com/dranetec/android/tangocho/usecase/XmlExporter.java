/*
 * Writes the whole wordbook tree to a stream as indented UTF-8 XML. export builds a DOM document
 * under a <simplewordbook> root, then calls appendWordbooks from parent 0. That method recurses
 * through child wordbooks, adding each one's nested <wordbooks> and <word> elements, and both DAOs
 * made in the constructor are shared by every level. Setup and transform failures are returned as
 * values instead of thrown, a DoneException marks success, and the stream is closed on every
 * return.
 */
package com.dranetec.android.tangocho.usecase;

import android.content.Context;

import com.dranetec.android.tangocho.dao.WordDao;
import com.dranetec.android.tangocho.dao.WordbookDao;
import com.dranetec.android.tangocho.entity.Word;
import com.dranetec.android.tangocho.entity.Wordbook;
import com.dranetec.android.tangocho.support.AppVersionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Export wordbooks to XML in a tree structure.
 */
public final class XmlExporter {
    private final Context context;

    /**
     * Made once in the constructor and reused at every level of the recursion.
     */
    private WordbookDao wordbookDao;
    private WordDao wordDao;

    public XmlExporter(Context context) {
        this.context = context;
        wordbookDao = new WordbookDao(this.context);
        wordDao = new WordDao(this.context);
    }

    /**
     * Convert null to empty string
     */
    private String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * E.g. if parent 0 has A (id 3), A has child B (id 7) and A has two words, this yields
     * <wordbook name="A"><wordbooks><wordbook name="B"/></wordbooks><word/><word/></wordbook>.
     */
    private void appendWordbooks(Document document, Element parentElement, int parent) {
        List<Wordbook> wordbooks =
                wordbookDao.listChildWordbooks(parent, null);

        for (Wordbook wb : wordbooks) {
            Element wordbookElement = document.createElement("wordbook");

            wordbookElement.setAttribute("name", nullToEmpty(String.valueOf(wb.getName())));
            wordbookElement.setAttribute("numOfWords", nullToEmpty(String.valueOf(wb.getNumOfWords())));
            wordbookElement.setAttribute("numOfMemorizedWords", nullToEmpty(String.valueOf(wb.getNumOfMemorizedWords())));
            wordbookElement.setAttribute("numOfWeakWords", nullToEmpty(String.valueOf(wb.getNumOfWeakWords())));
            wordbookElement.setAttribute("createdAt", nullToEmpty(String.valueOf(wb.getCreatedAt())));
            wordbookElement.setAttribute("updatedAt", nullToEmpty(String.valueOf(wb.getUpdatedAt())));

            // Leaf wordbooks thus get no empty <wordbooks> element; a wordbook with children has
            // its child list queried here and again in the recursive call.
            boolean hasWordbooks = !wordbookDao.listChildWordbooks(wb.getId(), null).isEmpty();
            if (hasWordbooks) {
                Element wordbooksElement = document.createElement("wordbooks");
                appendWordbooks(document, wordbooksElement, wb.getId());
                wordbookElement.appendChild(wordbooksElement);
            }

            // Words are appended after the nested <wordbooks> element, so in the output children
            // come first, then words.
            List<Word> words = wordDao.queryWords(wb, null, false, false);

            boolean hasWords = !words.isEmpty();
            if (hasWords) {
                for (Word w : words) {
                    Element wordElement = document.createElement("word");

                    wordElement.setAttribute("word", nullToEmpty(w.getWord()));
                    wordElement.setAttribute("answer", nullToEmpty(w.getAnswer()));
                    wordElement.setAttribute("memorizedAt", nullToEmpty(w.getMemorizedAt()));
                    // Weak is written as "1" or "0", the value the importer checks for "1".
                    wordElement.setAttribute("weak", nullToEmpty(w.isWeak() ? "1" : "0"));
                    wordElement.setAttribute("createdAt", nullToEmpty(w.getCreatedAt()));
                    wordElement.setAttribute("updatedAt", nullToEmpty(w.getUpdatedAt()));

                    wordbookElement.appendChild(wordElement);
                }
            }

            // Attached only once its subtree and words are complete; sibling order follows
            // listChildWordbooks.
            parentElement.appendChild(wordbookElement);
        }
    }

    /**
     * Export wordbooks to output stream in a tree structure of XML.
     * The stream is closed when the export ends.
     * @param outputStream Export destination
     * @return the exception thrown while exporting wordbooks, otherwise DoneException
     * @throws IOException if closing the stream fails
     */
    public Exception export(OutputStream outputStream) throws IOException {
        // Try-with-resources closes the caller's stream on every return, including those that
        // return an exception; a failing close is thrown as IOException.
        try (OutputStream stream = outputStream) {
            DocumentBuilder documentBuilder;
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                return e;
            }

            Document document = documentBuilder.newDocument();
            Element rootElement = document.createElement("simplewordbook");
            // The root carries the app version code from AppVersionInfo.
            rootElement.setAttribute("version", nullToEmpty(String.valueOf(AppVersionInfo.instance.getVersionCode(context))));

            // 0 as the parent selects the top-level wordbooks.
            appendWordbooks(document, rootElement, 0 /* rootWordbook */);

            document.appendChild(rootElement);

            Transformer transformer;
            try {
                transformer = TransformerFactory.newInstance().newTransformer();
            } catch (TransformerConfigurationException e) {
                return e;
            }

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            try {
                // Only the document element is passed; the XML declaration still comes out because
                // OMIT_XML_DECLARATION is "no".
                transformer.transform(new DOMSource(document.getDocumentElement()), new StreamResult(stream));
            } catch (TransformerException e) {
                return e;
            }

            // Success is reported as a returned DoneException, in the same slot as the failure
            // cases above.
            return new DoneException();
        }
    }
}
