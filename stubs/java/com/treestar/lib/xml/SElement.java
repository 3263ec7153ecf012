// Stand-in for the host application's XML element class (its API jar can't be had here):
// a name, attributes in the order they were set, and child elements.
package com.treestar.lib.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SElement {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<SElement> children = new ArrayList<>();

    public SElement(String name) {
        this.name = name;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setString(String key, String value) {
        setAttribute(key, value);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : value;
    }

    public void setBool(String key, boolean value) {
        setAttribute(key, Boolean.toString(value));
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    public boolean getBool(String key, boolean defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void setDouble(String key, double value) {
        setAttribute(key, Double.toString(value));
    }

    public void addContent(SElement child) {
        children.add(child);
    }

    public SElement getChild(String childName) {
        for (SElement child : children) {
            if (child.name.equals(childName)) return child;
        }
        return null;
    }

    public List<SElement> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name);
        attributes.forEach((key, value) -> xml.append(' ').append(key).append("=\"").append(escape(value)).append('"'));
        if (children.isEmpty()) return xml.append("/>").toString();
        xml.append('>');
        children.forEach(xml::append);
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
