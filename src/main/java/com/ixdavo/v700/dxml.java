/*
 * Keeps one XML document in memory and lets callers read and write element text by slash paths
 * that start at the root element's name. Text comes from files through load or from strings and
 * streams through parse, and goes back out through toString or save. Each path is split into names
 * and walked child by child from the root; writes create missing elements along the way. toString
 * writes its own layout: own text first, then child elements each on a new line, with attributes
 * and comments dropped. Methods that touch the document synchronize on the instance, so one dxml
 * can be shared across threads.
 */
package com.ixdavo.v700;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A small XML document addressed by slash paths from the root element ("/sys/talk/building", "/params/ip"):
 * the settings files under /ixdavo and the bodies of the dmsg messages.
 */
public class dxml {
    /**
     * Replaced as a whole by each successful parse; every read or write of it runs under the
     * instance lock, directly or through a synchronized method.
     */
    private Document doc;

    /**
     * Starts empty with no root element; the first setText creates the root from the first name of
     * its path.
     */
    public dxml() {
        doc = newDocument();
    }

    /**
     * If parsing fails no exception is thrown and the empty document stays, so later reads return
     * their defaults.
     */
    public dxml(String xml) {
        this();
        parse(xml);
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            // A missing JAXP implementation is a setup fault, so it is rethrown unchecked rather
            // than returned as false.
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean load(String file) {
        File f = new File(file);
        // A missing path or a directory gives false before anything is opened, and the current
        // document is left as it was.
        if (!f.isFile()) return false;
        try (InputStream in = new FileInputStream(f)) {
            return parse(in);
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean save(String file) {
        File f = new File(file);
        File dir = f.getParentFile();
        // Missing parent directories are created first; if that fails, opening the stream throws
        // and save returns false.
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // The bytes are UTF-8 to match the encoding named in the header that toString writes.
            out.write(toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean parse(String xml) {
        if (xml == null) return false;
        return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public synchronized boolean parse(InputStream in) {
        if (in == null) return false;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // External entities and external DTD loading are turned off, so parsing reads only the
            // given bytes.
            setFeature(f, "http://xml.org/sax/features/external-general-entities", false);
            setFeature(f, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeature(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // doc is assigned only after the parse succeeds; on any failure the previous document
            // stays and false is returned.
            doc = f.newDocumentBuilder().parse(in);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void setFeature(DocumentBuilderFactory f, String name, boolean value) {
        try {
            f.setFeature(name, value);
        } catch (Exception e) {
            // feature not known to this parser
        }
    }

    private static String[] names(String path) {
        // Null counts as empty. Surrounding spaces and all leading and trailing slashes are
        // stripped, so "/sys/talk/building/" gives {"sys","talk","building"}, while "" or "/"
        // gives no names.
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private static Element child(Element parent, String name) {
        // Only the first child with the name is found, so later siblings with the same name can't
        // be reached by a path.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) return (Element) n;
        }
        return null;
    }

    /** The element at path, created with its parents when create is set; null when missing. */
    private Element find(String path, boolean create) {
        String[] names = names(path);
        // An empty path addresses nothing, even when create is set.
        if (names.length == 0) return null;
        Element e = doc.getDocumentElement();
        if (e == null) {
            if (!create) return null;
            e = doc.createElement(names[0]);
            doc.appendChild(e);
        } else if (!e.getNodeName().equals(names[0])) {
            return null;
        }
        for (int i = 1; i < names.length; i++) {
            Element c = child(e, names[i]);
            if (c == null) {
                if (!create) return null;
                c = doc.createElement(names[i]);
                e.appendChild(c);
            }
            e = c;
        }
        return e;
    }

    public synchronized String getText(String path) {
        Element e = find(path, false);
        // A missing element gives null, while an element with no text gives "", which
        // getText(path, def) returns instead of def.
        return e == null ? null : ownText(e);
    }

    /** An element's own text, its children's aside: a node may hold both (/sys/contact and /sys/contact/hideNo). */
    private static String ownText(Element e) {
        StringBuilder sb = new StringBuilder();
        boolean leaf = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Text) sb.append(n.getNodeValue());
            else if (n instanceof Element) leaf = false;
        }
        // Leaf text is kept exactly, spaces included. Mixed text is trimmed because write puts a
        // newline after it and after each child's closing tag, and parse reads those back as text
        // nodes.
        return leaf ? sb.toString() : sb.toString().trim();
    }

    public String getText(String path, String def) {
        String s = getText(path);
        return s == null ? def : s;
    }

    public int getInt(String path, int def) {
        String s = getText(path);
        if (s == null) return def;
        try {
            // Surrounding whitespace is ignored; text that is not a valid int, such as "" or
            // "12a", gives def.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public synchronized void setText(String path, String value) {
        Element e = find(path, true);
        if (e == null) return;
        // next is taken before the removal so the walk can continue. All text nodes go, including
        // whitespace between child elements.
        for (Node n = e.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            if (n instanceof Text) e.removeChild(n);
        }
        // The new text goes before any child element, the order in which write prints own text.
        // Null is stored as an empty text node.
        e.insertBefore(doc.createTextNode(value == null ? "" : value), e.getFirstChild());
    }

    public void setInt(String path, int value) {
        setText(path, String.valueOf(value));
    }

    public synchronized boolean hasElement(String path) {
        return find(path, false) != null;
    }

    public synchronized boolean removeElement(String path) {
        Element e = find(path, false);
        if (e == null) return false;
        // Removing the root leaves the document with no root; a later setText builds a new one.
        e.getParentNode().removeChild(e);
        return true;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // A document with no root gives just the declaration line.
        if (doc.getDocumentElement() != null) write(sb, doc.getDocumentElement());
        return sb.toString();
    }

    private static void write(StringBuilder sb, Element e) {
        boolean leaf = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) leaf = false;
        }
        sb.append('<').append(e.getNodeName()).append('>');
        // Only element names and text are written; attributes, comments and processing
        // instructions are lost on a save and reload.
        escape(sb, ownText(e));
        if (!leaf) {
            sb.append('\n');
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) write(sb, (Element) n);
            }
        }
        sb.append("</").append(e.getNodeName()).append(">\n");
    }

    /**
     * Only <, > and & are replaced; quotes can stay as they are because no attributes are written.
     */
    private static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                default: sb.append(c);
            }
        }
    }
}
