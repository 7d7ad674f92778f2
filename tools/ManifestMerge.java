import java.io.File;
import java.util.HashSet;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A small stand-in for the Android Gradle plugin's manifest merger, run as a single-file
 * program: java ManifestMerge.java APP_MANIFEST OUT_MANIFEST LIB_MANIFEST...
 * Copies into the app manifest every uses-permission and every application child
 * (activity, service, receiver, provider, meta-data) of the libraries that the app does not
 * declare itself (same android:name; a component that several libraries declare gets the
 * children of each), replaces ${applicationId} by the app package and drops
 * tools:* attributes and elements marked tools:node="remove" in the app.
 */
public class ManifestMerge {
  static final String ANDROID = "http://schemas.android.com/apk/res/android";
  static final String TOOLS = "http://schemas.android.com/tools";

  public static void main(String[] args) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document app = f.newDocumentBuilder().parse(new File(args[0]));
    Element manifest = app.getDocumentElement();
    String pkg = manifest.getAttribute("package");
    Element application = first(manifest, "application");
    if (application == null) {
      application = app.createElement("application");
      manifest.appendChild(application);
    }
    Set<String> names = new HashSet<>();
    Set<String> removed = new HashSet<>();
    for (Element e : children(manifest)) collect(e, names, removed);
    for (Element e : children(application)) collect(e, names, removed);

    for (int i = 2; i < args.length; i++) {
      Document lib = f.newDocumentBuilder().parse(new File(args[i]));
      Element libManifest = lib.getDocumentElement();
      for (Element e : children(libManifest)) {
        if (e.getTagName().equals("uses-permission")) add(app, manifest, application, e, names, removed, true);
      }
      Element libApp = first(libManifest, "application");
      if (libApp == null) continue;
      for (Element e : children(libApp)) add(app, manifest, application, e, names, removed, false);
    }
    for (Element e : children(application)) strip(e, pkg);
    for (Element e : children(manifest)) strip(e, pkg);
    strip(manifest, pkg);

    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(app), new StreamResult(new File(args[1])));
  }

  static void collect(Element e, Set<String> names, Set<String> removed) {
    String name = e.getAttributeNS(ANDROID, "name");
    if (name.isEmpty()) return;
    if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) removed.add(name);
    else names.add(name);
  }

  static void add(Document app, Element manifest, Element application, Element e,
      Set<String> names, Set<String> removed, boolean toManifest) {
    String name = e.getAttributeNS(ANDROID, "name");
    if (name.startsWith(".")) name = e.getOwnerDocument().getDocumentElement().getAttribute("package") + name;
    if (!name.isEmpty() && names.contains(name) && !toManifest) {
      mergeChildren(app, application, e, name);
      return;
    }
    if (name.isEmpty() || names.contains(name) || removed.contains(name)) return;
    names.add(name);
    Node copy = app.importNode(e, true);
    ((Element) copy).getAttributeNodeNS(ANDROID, "name").setValue(name);
    if (toManifest) manifest.insertBefore(copy, application);
    else application.appendChild(copy);
  }

  /**
   * Several libraries declare the same component with their own meta-data (Firebase's
   * ComponentDiscoveryService lists one registrar per library): the children that the component
   * already taken lacks are added to it.
   */
  static void mergeChildren(Document app, Element application, Element e, String name) {
    for (Element existing : children(application)) {
      if (!name.equals(existing.getAttributeNS(ANDROID, "name"))) continue;
      Set<String> have = new HashSet<>();
      for (Element c : children(existing)) have.add(c.getAttributeNS(ANDROID, "name"));
      for (Element c : children(e)) {
        String childName = c.getAttributeNS(ANDROID, "name");
        if (!childName.isEmpty() && have.add(childName)) existing.appendChild(app.importNode(c, true));
      }
    }
  }

  /** Replaces ${applicationId}, drops tools:* attributes and elements to be removed. */
  static void strip(Element e, String pkg) {
    if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) {
      e.getParentNode().removeChild(e);
      return;
    }
    NamedNodeMap attrs = e.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      if (TOOLS.equals(a.getNamespaceURI())
          || ("xmlns:tools".equals(a.getName()))) {
        e.removeAttributeNode(a);
      } else if (a.getValue().contains("${applicationId}")) {
        a.setValue(a.getValue().replace("${applicationId}", pkg));
      }
    }
    for (Element c : children(e)) strip(c, pkg);
  }

  static Element first(Element parent, String tag) {
    for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
    return null;
  }

  static java.util.List<Element> children(Element parent) {
    java.util.List<Element> out = new java.util.ArrayList<>();
    NodeList nl = parent.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i) instanceof Element) out.add((Element) nl.item(i));
    }
    return out;
  }
}
