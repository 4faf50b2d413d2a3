/*
 * Feeds hand-written XML strings to each of the app's parsers and asserts on the model objects
 * they return, with plain Application in place of the app's own class so the app's start-up does
 * not run. CATALOGUE serves two tests, one per parser it is read by, and a truncated copy of it
 * feeds the broken-input test. xml turns each string into a UTF-8 stream. The last test writes a
 * small zip archive into a temporary directory and runs Decompress.unzip over it.
 */
package com.maven.mavenflip;

import android.app.Application;

import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Field;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Permission;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.TextItem;
import com.maven.mavenflip.parser.CategoriesXmlParser;
import com.maven.mavenflip.parser.FieldXmlParser;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.parser.PagesXmlParser;
import com.maven.mavenflip.parser.PermissionXmlParser;
import com.maven.mavenflip.parser.PublishsXmlParser;
import com.maven.mavenflip.parser.TextItemXmlParser;
import com.maven.mavenflip.util.Decompress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules and error paths of the XML parsers over the app's SAX handlers, and util.Decompress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlParsersTest {

    /**
     * Counting Maven as depth 1, the client's Banner sits at depth 3, the Banner directly under
     * Revista a at 4, the one in Banners at 5 and the one in Banners/Grupo at 6; the test expects
     * only depths 3 and 5 to be kept.
     */
    private static final String CATALOGUE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Maven>\n"
            + " <Cliente nome=\"TJRS\" allowRegister=\"false\" allowForget=\"TRUE\" SystemBarWhite=\"false\" permissionsUrl=\"\">\n"
            + "  <Banner width=\"728\" height=\"90\" tipo=\"TOPOAPP\" midia=\"Html\"><![CDATA[<b>app</b>]]></Banner>\n"
            + "  <Revista cd=\"a\" titulo=\"Revista A\" categoria=\"1\">\n"
            + "   <Banner width=\"1\" height=\"1\" tipo=\"TOPOAPP\" midia=\"Html\">depth 4</Banner>\n"
            + "   <Banners><Banner width=\"728\" height=\"90\" tipo=\"RODAPEAPP\" midia=\"Html\"><![CDATA[<i>a</i>]]></Banner></Banners>\n"
            + "   <Banners><Grupo><Banner width=\"1\" height=\"1\" tipo=\"TOPOAPP\" midia=\"Html\">depth 6</Banner></Grupo></Banners>\n"
            + "   <Edicao ed=\"101\" numero=\"1\" dataEpoch=\"1709262000000\" dataUpdate=\"soon\" categorias=\"10, 11\">\n"
            + "    <CapaEdicao>http://localhost/a/101/p1_thumb.jpg</CapaEdicao>\n"
            + "    <ID>5101</ID>\n"
            + "    <Acesso>gratuito</Acesso>\n"
            + "   </Edicao>\n"
            + "   <Edicao ed=\"102\" numero=\"2\" dataEpoch=\"1711940400000\" dataUpdate=\"1711940400000\">\n"
            + "    <Acesso valor=\"R$ 9,90\">pago</Acesso>\n"
            + "   </Edicao>\n"
            + "  </Revista>\n"
            + "  <Revista cd=\"b\" titulo=\"Revista B\" categoria=\"2\"/>\n"
            + " </Cliente>\n"
            + "</Maven>\n";

    @Test
    public void catalogueBannersGoByDepthAndTheClientToEachPublication() throws Exception {
        PublishsXmlParser parser = new PublishsXmlParser(RuntimeEnvironment.getApplication());
        ArrayList<Publish> publishs = parser.parseXml(xml(CATALOGUE));

        // Only the depth-3 banner belongs to the client.
        assertEquals(1, parser.getBanners().size());
        assertEquals("<b>app</b>", parser.getBanners().get(0).getHtml());
        assertEquals(2, publishs.size());
        Publish a = publishs.get(0);
        Publish b = publishs.get(1);
        // Publication a keeps just its depth-5 banner, "<i>a</i>"; the depth-4 and depth-6 ones
        // are dropped, and b, with no Banners element, has none.
        assertEquals(1, a.getBanners().size());
        assertEquals("<i>a</i>", a.getBanners().get(0).getHtml());
        assertTrue(b.getBanners().isEmpty());
        // Publication b still gets the client's name and flags; allowForget="TRUE" reads as true.
        assertEquals("TJRS", b.getCliente());
        assertTrue(b.getAllowForget());
        assertEquals(2, b.getCategoria());
    }

    @Test
    public void catalogueReadAsTheIssueListOfItsOnlyPublication() throws Exception {
        // The issue parser reads the same document and finds the two Edicao elements of
        // publication a, each carrying cd "a".
        ArrayList<Issue> issues = new IssuesXmlParser().parseXml(xml(CATALOGUE));

        assertEquals(2, issues.size());
        Issue free = issues.get(0);
        assertEquals("a", free.getCd());
        assertEquals("gratuito", free.getAcesso());
        // an unreadable dataUpdate sets that date alone to 0
        assertEquals(1709262000000L, free.getData());
        assertEquals(0L, free.getDataUpdate());
        // Edition 101's Acesso has no valor attribute, so its price stays null, while 102's valor
        // attribute becomes the price.
        assertNull(free.getPrice());
        Issue paid = issues.get(1);
        assertEquals("R$ 9,90", paid.getPrice());
    }

    @Test
    public void pagesTakeTheirTypeHotspotsBannersAndIndex() throws Exception {
        String pages = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Maven><Cliente><Revista cd=\"a\"><Edicao ed=\"101\"><Paginas>\n"
                + " <Pagina id=\"10101\" nr=\"1\" width=\"1000\" height=\"1400\" img=\"http://h/p1.jpg\">\n"
                + "  <pic src=\"http://h/lost.jpg\" caption=\"before any gal\"/>\n"
                + "  <gal name=\"G\" x=\"1.9\" y=\"2\" width=\"3\" height=\"4\" icone=\"\"><pic src=\"http://h/g1.jpg\" caption=\"in\"/></gal>\n"
                + "  <pic src=\"http://h/g2.jpg\" caption=\"after\"/>\n"
                + "  <vid x=\"1\" y=\"1\" width=\"1\" height=\"1\" url=\"http://h/v.mp4\" online=\"false\" icone=\"\"/>\n"
                + "  <vid x=\"1\" y=\"1\" width=\"1\" height=\"1\" url=\"http://youtube/v\" online=\"TRUE\" icone=\"\"/>\n"
                + "  <Banners><Banner width=\"300\" height=\"250.5\" midia=\"Html\"/></Banners>\n"
                + "  <Banner width=\"1\" height=\"1\" midia=\"Html\"/>\n"
                + " </Pagina>\n"
                + " <Pagina id=\"10102\" nr=\"2\" width=\"1000\" height=\"1400\" img=\"http://h/p2.ZIP\"/>\n"
                + " <Pagina id=\"10103\" nr=\"3\" width=\"1000\" height=\"1400\" img=\"http://h/HTML5/p3\"/>\n"
                + " <Pagina id=\"10104\" nr=\"4\" width=\"1000\" height=\"1400\" img=\"http://h/p4.htm\"/>\n"
                + " <Pagina id=\"10105\" nr=\"5\" width=\"1000\" height=\"1400\" img=\"http://h/p5.jpg\"><![CDATA[<p>text</p>]]></Pagina>\n"
                + "</Paginas><Indice><Item pagina=\"10102\"><![CDATA[Article <b>one</b>]]></Item></Indice>\n"
                + "</Edicao></Revista></Cliente></Maven>\n";
        Issue detail = new PagesXmlParser().parseXml(xml(pages));

        List<Page> list = detail.getPages();
        assertEquals(5, list.size());
        Page first = list.get(0);
        // A page whose img ends in .jpg and has no text body is typed "Image".
        assertEquals("Image", first.getType());
        assertEquals("a", first.getCd());
        assertEquals("101", first.getEd());
        // The pic before any gal is dropped, and the pic after the closed gal still joins that
        // gallery, giving two pics.
        assertEquals(1, first.getGalleries().size());
        Gallery gallery = first.getGalleries().get(0);
        // x="1.9" is read as 1, truncating toward zero.
        assertEquals(1, gallery.getX());
        assertEquals(2, gallery.getPics().size());
        assertEquals("in", gallery.getPics().get(0).getTitle());
        assertEquals("after", gallery.getPics().get(1).getTitle());
        // online "false" gives 0 and "TRUE" gives 1.
        assertEquals(0, first.getVideos().get(0).getOnline());
        assertEquals(1, first.getVideos().get(1).getOnline());
        // Only the banner inside Banners is kept, and its height 250.5 becomes 250.
        assertEquals(1, first.getBanners().size());
        assertEquals(250, first.getBanners().get(0).getHeight());
        // ".ZIP" is typed Zip; the three "Html" pages come from an HTML5 path segment, an ".htm"
        // ending and a .jpg page with a text body.
        assertEquals("Zip", list.get(1).getType());
        assertEquals("Html", list.get(2).getType());
        assertEquals("Html", list.get(3).getType());
        assertEquals("Html", list.get(4).getType());
        assertEquals("<p>text</p>", list.get(4).getHtml());
        List<Index> index = detail.getIndexes();
        assertEquals(1, index.size());
        // The index item's pagina attribute becomes the page id 10102 and its CDATA becomes the
        // title.
        assertEquals(10102, index.get(0).getPageId());
        assertEquals("Article <b>one</b>", index.get(0).getTitle());
    }

    @Test
    public void textItemsTakeFloatGeometryAndTheirWord() throws Exception {
        ArrayList<TextItem> items = new TextItemXmlParser().parseXml(xml("<texto>\n"
                + " <item x=\"120.7\" y=\"200\" w=\"300.2\" h=\"40\" px=\"0\" py=\"0\" pagew=\"1000\" pageh=\"1400\">jabuticaba</item>\n"
                + " <item x=\"1\" y=\"2\" w=\"3\" h=\"4\" px=\"0\" py=\"0\" pagew=\"1000\" pageh=\"1400\">pomar</item>\n"
                + "</texto>"));

        assertEquals(2, items.size());
        // x 120.7 becomes 120 and w 300.2 becomes 300; the element text becomes the item's word.
        assertEquals(120, items.get(0).getX());
        assertEquals(300, items.get(0).getWidth());
        assertEquals("jabuticaba", items.get(0).getText());
        assertEquals("pomar", items.get(1).getText());
    }

    @Test
    public void textWithEntityReferencesAndLineBreaksIsReadWhole_andAVideoMayLackItsOnlineFlag() throws Exception {
        // the parser hands such text on in several pieces
        Issue detail = new PagesXmlParser().parseXml(xml("<Maven><Pagina id=\"1\" nr=\"1\" width=\"1\" height=\"1\" img=\"http://h/p1.jpg\">"
                + "&lt;p&gt;Tom &amp; Jerry&lt;/p&gt;<vid x=\"1\" y=\"1\" width=\"1\" height=\"1\" url=\"http://h/v.mp4\" icone=\"\"/>"
                + "</Pagina><Item pagina=\"1\">Contratos &amp;\nobrigações</Item></Maven>"));
        Page page = detail.getPages().get(0);
        // The escaped markup comes back as one decoded string.
        assertEquals("<p>Tom & Jerry</p>", page.getHtml());
        // A vid with no online attribute gets 0, the same as "false".
        assertEquals(0, page.getVideos().get(0).getOnline());
        // The line break inside the text is kept.
        assertEquals("Contratos &\nobrigações", detail.getIndexes().get(0).getTitle());

        Issue issue = new IssuesXmlParser().parseXml(xml("<Maven><Revista cd=\"a\"><Edicao ed=\"101\"><ID>51&#48;1</ID>"
                + "<linkBrowser>http://h/ler?cd=a&amp;ed=101</linkBrowser></Edicao></Revista></Maven>")).get(0);
        // The character reference splits the ID text into pieces, and the expected "5101" shows
        // they are joined.
        assertEquals("5101", issue.getId());
        assertEquals("http://h/ler?cd=a&ed=101", issue.getLinkshare());

        assertEquals("P&D", new TextItemXmlParser().parseXml(xml("<texto><item x=\"1\" y=\"2\" w=\"3\" h=\"4\" px=\"0\" py=\"0\""
                + " pagew=\"1000\" pageh=\"1400\">P&amp;D</item></texto>")).get(0).getText());

        PublishsXmlParser catalogue = new PublishsXmlParser(RuntimeEnvironment.getApplication());
        catalogue.parseXml(xml("<Maven><Cliente nome=\"TJRS\" allowRegister=\"false\" allowForget=\"false\" SystemBarWhite=\"false\">"
                + "<Banner width=\"1\" height=\"1\" tipo=\"TOPOAPP\" midia=\"Html\">&lt;b&gt;Assine&lt;/b&gt; já</Banner></Cliente></Maven>"));
        // The same joining holds for a client banner's text.
        assertEquals("<b>Assine</b> já", catalogue.getBanners().get(0).getHtml());
    }

    @Test
    public void categoriesPermissionsAndFieldsReadTheirPlainFormats() throws Exception {
        ArrayList<Category> categories = new CategoriesXmlParser().parseXml(xml("<categories>"
                + "<category id=\"1\" title=\"Revistas\" image=\"http://h/1.jpg\" thumb=\"http://h/1_thumb.jpg\" title_en=\"Magazines\" title_es=\"Revistas\"/>"
                + "<category id=\"2\" title=\"Boletins\"/></categories>"));
        assertEquals(2, categories.size());
        assertEquals(1, categories.get(0).getCategoryId());
        assertEquals("http://h/1_thumb.jpg", categories.get(0).getThumb());
        assertEquals("Magazines", categories.get(0).getTitleEn());
        assertEquals(2, categories.get(1).getCategoryId());
        // A category without an image attribute has a null image rather than an empty string.
        assertNull(categories.get(1).getImage());

        ArrayList<Permission> permissions = new PermissionXmlParser().parseXml(xml("<permissions>"
                + "<permission ed=\"102\"/><permission ed=\"103\"/></permissions>"));
        assertEquals(2, permissions.size());
        assertEquals("103", permissions.get(1).getEd());
        // An empty root element parses to an empty list rather than an error.
        assertTrue(new PermissionXmlParser().parseXml(xml("<permissions/>")).isEmpty());

        ArrayList<Field> fields = new FieldXmlParser().parseXml(xml("<fields>"
                + "<field id=\"43\" name=\"Rio Grande do Sul\" name_en=\"Rio Grande do Sul\" name_es=\"Río Grande del Sur\"/></fields>"));
        assertEquals(43, fields.get(0).getId());
        assertEquals("Río Grande del Sur", fields.get(0).getNameEs());
        // RegisterDialog puts its "choose" entry first
        fields.add(0, new Field());
        // The list the parser returns accepts an insert at the front.
        assertEquals(2, fields.size());
    }

    @Test
    public void brokenDocumentsThrowSoThatCallersKeepWhatTheyHave() throws Exception {
        // Cut just before Revista b, so the Cliente and Maven elements are never closed.
        String truncated = CATALOGUE.substring(0, CATALOGUE.indexOf("<Revista cd=\"b\""));
        try {
            new PublishsXmlParser(RuntimeEnvironment.getApplication()).parseXml(xml(truncated));
            fail("truncated catalogue parsed");
        } catch (org.xml.sax.SAXException expected) {
        }
        try {
            new IssuesXmlParser().parseXml(xml(truncated));
            fail("truncated issue list parsed");
        } catch (org.xml.sax.SAXException expected) {
        }
        try {
            new CategoriesXmlParser().parseXml(xml("<categories><category id=\"1\" title=\"Revistas\"/>"));
            fail("truncated category list parsed");
        } catch (org.xml.sax.SAXException expected) {
        }
        // A category with no id fails with NumberFormatException, not a SAXException.
        try {
            new CategoriesXmlParser().parseXml(xml("<categories><category title=\"no id\"/></categories>"));
            fail("category without id parsed");
        } catch (NumberFormatException expected) {
        }
        try {
            // A document with no content at all is rejected as well.
            new PermissionXmlParser().parseXml(xml(""));
            fail("empty permission list parsed");
        } catch (org.xml.sax.SAXException expected) {
        }
        try {
            // An unclosed Pagina inside Maven is a tag mismatch.
            new PagesXmlParser().parseXml(xml("<Maven><Pagina id=\"1\" nr=\"1\" width=\"1\" height=\"1\" img=\"p.jpg\"></Maven>"));
            fail("mismatched tags parsed");
        } catch (org.xml.sax.SAXException expected) {
        }
    }

    @Test
    public void decompressKeepsTheFoldersOfTheArchive() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        // The archive is named without an extension.
        File zip = new File(dir, "10102BIG");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>page</html>".getBytes(StandardCharsets.UTF_8));
            // css/ is given as a directory entry, while img/a/b.png has none for its parents, so
            // unzip must create img/a itself.
            out.putNextEntry(new ZipEntry("css/"));
            out.putNextEntry(new ZipEntry("css/page.css"));
            out.write("p{}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("img/a/b.png"));
            out.write(new byte[]{1, 2, 3});
            // A directory entry with no files under it is expected to appear as an empty
            // directory.
            out.putNextEntry(new ZipEntry("empty/"));
        }
        File target = new File(dir, "Zip/10102");

        // The target path is passed with a trailing slash and does not exist yet.
        new Decompress(zip.getPath(), target.getPath() + "/").unzip();

        assertEquals("<html>page</html>", new String(Files.readAllBytes(new File(target, "index.html").toPath()), StandardCharsets.UTF_8));
        assertEquals("p{}", new String(Files.readAllBytes(new File(target, "css/page.css").toPath()), StandardCharsets.UTF_8));
        assertEquals(3, new File(target, "img/a/b.png").length());
        assertTrue(new File(target, "empty").isDirectory());
    }

    private static InputStream xml(String text) {
        // UTF-8 matches the declaration in the strings that have one and is the XML default for
        // those without.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
