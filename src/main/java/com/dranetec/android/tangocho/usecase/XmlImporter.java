package com.dranetec.android.tangocho.usecase;

import android.content.Context;
import android.text.TextUtils;

import com.dranetec.android.tangocho.dao.WordDao;
import com.dranetec.android.tangocho.dao.WordbookDao;
import com.dranetec.android.tangocho.entity.Word;
import com.dranetec.android.tangocho.entity.Wordbook;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Import XML and generate wordbook data
 */
public final class XmlImporter {
    private final Context context;

    private WordbookDao wordbookDao;
    private WordDao wordDao;

    public XmlImporter(Context context) {
        this.context = context;
        wordbookDao = new WordbookDao(this.context);
        wordDao = new WordDao(this.context);
    }

    /**
     * Returns defaultValue when the attribute is missing, empty or not a parseable int. For
     * example "12" gives 12, and "abc" gives defaultValue.
     */
    private int getIntAttribute(NamedNodeMap attrs, String attrName, int defaultValue) {
        String val = getStringAttribute(attrs, attrName);
        if (!TextUtils.isEmpty(val)) {
            try {
                defaultValue = Integer.parseInt(val);
            } catch (Throwable ignore) {}
        }
        return defaultValue;
    }

    /**
     * A missing attribute map or a missing attribute yields "" rather than null.
     */
    private String getStringAttribute(NamedNodeMap attrs, String attrName) {
        String val = "";
        if (attrs == null) return val;
        Node n = attrs.getNamedItem(attrName);
        if (n == null) return val;
        val = n.getTextContent();
        return val;
    }

    /**
     * Every element child of parentNode is read as a wordbook whatever its tag name. Each one is
     * saved under parent (0 is the root).
     */
    private void readWordbooks(Node parentNode, int parent) {
        NodeList wordbookList = parentNode.getChildNodes();

        for (int i = 0, size = wordbookList.getLength(); i < size; i++) {
            Node wordbookNode = wordbookList.item(i);
            if (wordbookNode.getNodeType() != Node.ELEMENT_NODE) continue;

            Wordbook wordbook = new Wordbook();

            // Extract all attributes from the <wordbook> element.
            NamedNodeMap wordbookAttributes = wordbookNode.getAttributes();
            wordbook.setId(0); // reset the id so that it is saved as a new wordbook
            wordbook.setName(getStringAttribute(wordbookAttributes, "name"));
            wordbook.setNumOfWords(getIntAttribute(wordbookAttributes, "numOfWords", 0));
            wordbook.setNumOfMemorizedWords(getIntAttribute(wordbookAttributes, "numOfMemorizedWords", 0));
            wordbook.setNumOfWeakWords(getIntAttribute(wordbookAttributes, "numOfWeakWords", 0));
            wordbook.setParent(parent);
            wordbook.setCreatedAt(getStringAttribute(wordbookAttributes, "createdAt"));
            wordbook.setUpdatedAt(getStringAttribute(wordbookAttributes, "updatedAt"));

            // The wordbook must be saved before its children are read, because saving assigns the
            // id that nested wordbooks and words use as their parent. setId brings that id back
            // into this object.
            wordbook.setId(wordbookDao.saveWordbook(wordbook, true));

            // Search child nodes
            NodeList wordList = wordbookNode.getChildNodes();
            List<Word> words = new ArrayList<>();

            for (int j = 0, wsize = wordList.getLength(); j < wsize; j++) {
                Node wordNode = wordList.item(j);
                if (wordNode.getNodeType() != Node.ELEMENT_NODE) continue;

                String wordNodeName = wordNode.getNodeName();

                // Read child wordbooks if found
                if ("wordbooks".equals(wordNodeName)) {
                    // Child wordbooks are saved at once during the scan, before this wordbook's
                    // own words are inserted.
                    readWordbooks(wordNode, wordbook.getId());
                    continue;
                }

                // Read a word if <word>
                if ("word".equals(wordNodeName)) {
                    Word word = new Word();

                    NamedNodeMap wordAttributes = wordNode.getAttributes();
                    word.setId(0); // reset the id so that it is saved as a new word
                    word.setWordbookId(wordbook.getId());
                    word.setWord(getStringAttribute(wordAttributes, "word"));
                    word.setAnswer(getStringAttribute(wordAttributes, "answer"));
                    word.setMemorizedAt(getStringAttribute(wordAttributes, "memorizedAt"));
                    // Only "1" marks a word weak, and any other value or a missing attribute means
                    // not weak.
                    word.setWeak("1".equals(getStringAttribute(wordAttributes, "weak")));
                    word.setCreatedAt(getStringAttribute(wordAttributes, "createdAt"));
                    word.setUpdatedAt(getStringAttribute(wordAttributes, "updatedAt"));

                    words.add(word);
                    continue;
                }

                // ignore other tags
            }

            // All words of one wordbook are inserted in a single call after the scan. The list is
            // empty when the wordbook has no <word> elements.
            wordDao.insertWords(words, true);
        }
    }

    /**
     * Import data from XML
     * @param inputStream XML data source
     * @return the exception thrown while importing wordbooks, otherwise DoneException
     */
    public Exception importFrom(InputStream inputStream) {
        // This method never closes inputStream.
        DocumentBuilder documentBuilder;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities of imported files
            try {
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignore) {
                // the parser does not support these features
            }
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            return e;
        }

        Document document;
        try {
            document = documentBuilder.parse(inputStream);
            // Merges adjacent text nodes so that attribute and text reads see single nodes.
            document.getDocumentElement().normalize();
        } catch (SAXException e) {
            return e;
        } catch (IOException e) {
            return e;
        }

        Element rootElement = document.getDocumentElement();

        // The root's tag name and version attribute are not checked. Only its element children are
        // read as top-level wordbooks.
        readWordbooks(rootElement, 0 /* rootWordbook */);

        return new DoneException();
    }
}
