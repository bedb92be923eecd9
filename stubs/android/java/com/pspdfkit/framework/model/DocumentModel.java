/*
 * Stand-in for the native engine's document model (the C++ core, which parsed and rendered
 * documents, is not available). It reads the documents with PDFBox: page count, page sizes, page
 * labels, metadata, permissions, outline, link annotations and the page text with the position of
 * each character. Rectangles are in PDF page coordinates (origin bottom left, top above bottom).
 * Pages are painted plain by the engine stand-in (renderPageToBitmap) from the text read here.
 */
package com.pspdfkit.framework.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.NamedAction;
import com.pspdfkit.annotations.actions.URIAction;
import com.pspdfkit.document.DocumentPermission;
import com.pspdfkit.document.OutlineElement;
import com.pspdfkit.document.PSPDFDocumentMetadata;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.framework.document.DocumentSources;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.jni.TextRange;
import com.pspdfkit.framework.utilities.Hasher;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loads each source into a PDFBox document (a file path directly, a content URI or a DataProvider
 * read fully into memory, the provider in 8192-byte chunks) and hashes their joined identities
 * into uid. The constructor then lays the pages of all sources end to end in one index space, so
 * link and outline targets are offset by the first page of their source, while metadata and
 * permissions come from the first source alone. Each Page is registered under a weakly held global
 * handle that the page painter resolves. Page text is extracted lazily under PdfMutex by PageText,
 * whose per-character rectangles, null for the spaces and line breaks the extraction adds, serve
 * the hit-testing, word and line-rectangle queries.
 */
public class DocumentModel extends NativeDocument {

    private static final Map<Long, WeakReference<Page>> pagesByHandle = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public final String uid;
    public final String documentUid;
    public final PSPDFDocumentMetadata metadata;
    public final EnumSet<DocumentPermission> permissions;
    public final List<OutlineElement> outline = new ArrayList<>();
    public final List<OutlineElement> outlineElements = outline;

    private final List<Uri> uris;
    private final List<PDDocument> documents = new ArrayList<>();
    private final List<Page> pages = new ArrayList<>();
    private final List<String> pageLabels = new ArrayList<>();
    private final AnnotationProvider annotationProvider;

    /**
     * Opens the documents of the sources, in order, as one document. A password is taken for the
     * source at the same position.
     */
    public static DocumentModel open(Context context, DocumentSources sources, List<String> passwords) throws IOException {
        final List<PDDocument> documents = new ArrayList<>();
        final StringBuilder uids = new StringBuilder();
        final int count = sources.uris != null ? sources.uris.size() : sources.dataProviders.size();
        for (int i = 0; i < count; i++) {
            final String password = passwords != null && i < passwords.size() ? passwords.get(i) : "";
            if (sources.uris != null) {
                final Uri uri = sources.uris.get(i);
                if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                    final File file = new File(uri.getPath());
                    documents.add(Loader.loadPDF(file, password));
                    uids.append(file.getAbsolutePath()).append(file.length()).append(file.lastModified());
                } else {
                    final byte[] data = readAll(context.getContentResolver().openInputStream(uri));
                    documents.add(Loader.loadPDF(data, password));
                    uids.append(Hasher.hash(data));
                }
            } else {
                final DataProvider provider = sources.dataProviders.get(i);
                final byte[] data = new byte[(int) provider.getSize()];
                for (int offset = 0; offset < data.length; offset += 8192) {
                    final int size = Math.min(8192, data.length - offset);
                    System.arraycopy(provider.read(size, offset), 0, data, offset, size);
                }
                provider.release();
                documents.add(Loader.loadPDF(data, password));
                uids.append(provider.getUid());
            }
        }
        return new DocumentModel(sources.uris, documents, Hasher.hash(uids.toString().getBytes("UTF-8")));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("The document can't be read.");
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    DocumentModel(List<Uri> uris, List<PDDocument> documents, String uid) throws IOException {
        this.uris = uris;
        this.uid = uid;
        this.documentUid = uid;
        final List<List<Annotation>> pageAnnotations = new ArrayList<>();
        for (PDDocument document : documents) {
            final int firstPage = pages.size();
            this.documents.add(document);
            final PDPageLabels labels = document.getDocumentCatalog().getPageLabels();
            final String[] labelsByIndex = labels != null ? labels.getLabelsByPageIndices() : new String[0];
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                final PDPage pdPage = document.getPage(i);
                final Page page = new Page(document, pdPage, firstPage + i, i + 1);
                pages.add(page);
                pageLabels.add(i < labelsByIndex.length ? labelsByIndex[i] : null);
                final List<Annotation> links = new ArrayList<>();
                for (PDAnnotation annotation : pdPage.getAnnotations()) {
                    if (annotation instanceof PDAnnotationLink) {
                        final PDAnnotationLink link = (PDAnnotationLink) annotation;
                        final PDRectangle rect = link.getRectangle();
                        final PDRectangle box = pdPage.getCropBox();
                        links.add(new LinkAnnotation(page.pageIndex, new RectF(rect.getLowerLeftX() - box.getLowerLeftX(), rect.getUpperRightY() - box.getLowerLeftY(),
                                rect.getUpperRightX() - box.getLowerLeftX(), rect.getLowerLeftY() - box.getLowerLeftY()),
                                toAction(document, firstPage, link.getDestination(), link.getAction())));
                    }
                }
                pageAnnotations.add(links);
            }
            final PDDocumentOutline documentOutline = document.getDocumentCatalog().getDocumentOutline();
            if (documentOutline != null) {
                outline.addAll(readOutline(document, firstPage, documentOutline));
            }
        }
        annotationProvider = new AnnotationProvider(pageAnnotations);

        final PDDocument first = documents.get(0);
        final PDDocumentInformation information = first.getDocumentInformation();
        final HashMap<String, String> values = new HashMap<>();
        for (String key : Arrays.asList("Title", "Author", "Subject", "Keywords", "Creator", "Producer", "CreationDate", "ModDate")) {
            values.put(key, information.getCustomMetadataValue(key));
        }
        metadata = PSPDFDocumentMetadata.create(values);

        final AccessPermission access = first.getCurrentAccessPermission();
        permissions = EnumSet.noneOf(DocumentPermission.class);
        if (access.canPrint()) permissions.add(DocumentPermission.PRINTING);
        if (access.canModify()) permissions.add(DocumentPermission.MODIFICATION);
        if (access.canExtractContent()) permissions.add(DocumentPermission.EXTRACT);
        if (access.canModifyAnnotations()) permissions.add(DocumentPermission.ANNOTATIONS_AND_FORMS);
        if (access.canFillInForm()) permissions.add(DocumentPermission.FILL_FORMS);
        if (access.canExtractForAccessibility()) permissions.add(DocumentPermission.EXTRACT_ACCESSIBILITY);
        if (access.canAssembleDocument()) permissions.add(DocumentPermission.ASSEMBLE);
        if (access.canPrintFaithful()) permissions.add(DocumentPermission.PRINT_HIGH_QUALITY);
    }

    private List<OutlineElement> readOutline(PDDocument document, int firstPage, PDOutlineNode node) throws IOException {
        final List<OutlineElement> elements = new ArrayList<>();
        for (PDOutlineItem item : node.children()) {
            final Action action = toAction(document, firstPage, item.getDestination(), item.getAction());
            final PDColor color = item.getTextColor();
            final float[] rgb = color != null ? color.getComponents() : new float[0];
            final String label = action instanceof GoToAction ? pageLabels.get(((GoToAction) action).getPage()) : null;
            elements.add(new OutlineElement(item.getTitle(), readOutline(document, firstPage, item),
                    rgb.length == 3 ? Color.rgb((int) (rgb[0] * 255), (int) (rgb[1] * 255), (int) (rgb[2] * 255)) : Color.BLACK,
                    (item.isBold() ? Typeface.BOLD : 0) | (item.isItalic() ? Typeface.ITALIC : 0), action, label));
        }
        return elements;
    }

    /**
     * The action of a link or outline item: a page of this document, a URI or a named page
     * action; null for what the viewer can't run.
     */
    private static Action toAction(PDDocument document, int firstPage, PDDestination destination, PDAction action) throws IOException {
        if (destination == null && action instanceof PDActionGoTo) {
            destination = ((PDActionGoTo) action).getDestination();
        }
        if (destination instanceof PDNamedDestination) {
            destination = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
        }
        if (destination instanceof PDPageDestination) {
            final int page = ((PDPageDestination) destination).retrievePageNumber();
            return page >= 0 ? new GoToAction(firstPage + page) : null;
        }
        if (action instanceof PDActionURI) {
            return new URIAction(((PDActionURI) action).getURI());
        }
        if (action instanceof PDActionNamed) {
            final String name = ((PDActionNamed) action).getN();
            final String[] names = {"NextPage", "PrevPage", "FirstPage", "LastPage", "GoBack", "GoForward"};
            final NamedAction.NamedActionType[] types = {NamedAction.NamedActionType.NEXTPAGE, NamedAction.NamedActionType.PREVIOUSPAGE,
                    NamedAction.NamedActionType.FIRSTPAGE, NamedAction.NamedActionType.LASTPAGE, NamedAction.NamedActionType.GOBACK,
                    NamedAction.NamedActionType.GOFORWARD};
            final int index = Arrays.asList(names).indexOf(name);
            return index >= 0 ? new NamedAction(types[index], name) : null;
        }
        return null;
    }

    public List<Uri> getUris() {
        return uris;
    }

    public int getPageCount() {
        return pages.size();
    }

    public Page getPage(int pageIndex) {
        return pages.get(pageIndex);
    }

    /**
     * The page of the given handle, or null if its document is gone.
     */
    public static Page getPageByHandle(long nativeHandle) {
        final WeakReference<Page> page = pagesByHandle.get(nativeHandle);
        return page != null ? page.get() : null;
    }

    public PageSize getPageSize(int pageIndex) {
        final Page page = pages.get(pageIndex);
        return new PageSize(page.width, page.height);
    }

    public Integer getPageIndexForPageLabel(String pageLabel, boolean caseSensitive) {
        for (int i = 0; i < pageLabels.size(); i++) {
            final String label = pageLabels.get(i);
            if (label != null && (caseSensitive ? label.equals(pageLabel) : label.equalsIgnoreCase(pageLabel))) {
                return i;
            }
        }
        return null;
    }

    public String getPageLabel(int pageIndex, boolean fallbackToArabic) {
        final String label = pageLabels.get(pageIndex);
        return label != null || !fallbackToArabic ? label : String.valueOf(pageIndex + 1);
    }

    public AnnotationProvider getAnnotationProvider() {
        return annotationProvider;
    }

    public Annotation getAnnotation(int pageIndex, int objectNumber) {
        for (Annotation annotation : annotationProvider.getAnnotations(pageIndex)) {
            if (annotation.getObjectNumber() == objectNumber) {
                return annotation;
            }
        }
        return null;
    }

    public String getPageText(int pageIndex) {
        return pages.get(pageIndex).getText().text;
    }

    public String getPageText(int pageIndex, int start, int length) {
        final String text = getPageText(pageIndex);
        return text.substring(Math.max(0, start), Math.min(text.length(), start + length));
    }

    public int getPageTextLength(int pageIndex) {
        return getPageText(pageIndex).length();
    }

    /**
     * The text from start (inclusive) to end (exclusive).
     */
    public TextRange getTextRange(int pageIndex, int start, int end) {
        final PageText text = pages.get(pageIndex).getText();
        final List<Integer> indices = new ArrayList<>();
        for (int i = Math.max(0, start); i < Math.min(end, text.text.length()); i++) {
            indices.add(i);
        }
        return new TextRange(start, end - start, text.lineRects(indices));
    }

    public TextRange getTextBlock(int pageIndex, int start, int length) {
        return getTextRange(pageIndex, start, start + length);
    }

    /**
     * The index of the character at the point, or -1 if there is none.
     */
    public int getCharIndexAt(int pageIndex, float x, float y) {
        return pages.get(pageIndex).getText().charIndexAt(x, y, 0);
    }

    /**
     * The word at the point, or null if there is no text there.
     */
    public TextRange getTextRangeAt(int pageIndex, float x, float y) {
        final PageText text = pages.get(pageIndex).getText();
        final int[] word = text.wordAt(text.charIndexAt(x, y, 0));
        return word != null ? getTextRange(pageIndex, word[0], word[1]) : null;
    }

    /**
     * The rectangle of the word within the tolerance of the point, or null.
     */
    public RectF getTextRect(int pageIndex, PointF point, float tolerance) {
        final PageText text = pages.get(pageIndex).getText();
        final int[] word = text.wordAt(text.charIndexAt(point.x, point.y, tolerance));
        if (word == null) {
            return null;
        }
        final List<RectF> rects = getTextRange(pageIndex, word[0], word[1]).getRects();
        return rects.isEmpty() ? null : rects.get(0);
    }

    /**
     * The rectangles of the text lines whose characters lie in the area, one per line.
     */
    public List<RectF> getTextRects(int pageIndex, RectF area) {
        final PageText text = pages.get(pageIndex).getText();
        final RectF sorted = new RectF(area);
        sorted.sort();
        final List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < text.charRects.size(); i++) {
            final RectF rect = text.charRects.get(i);
            if (rect != null && sorted.contains(rect.centerX(), rect.centerY())) {
                indices.add(i);
            }
        }
        return text.lineRects(indices);
    }

    /**
     * Writes the document as it was read; annotation changes held by the annotation provider are
     * not written into the file by this stand-in.
     */
    public void save(String path) throws IOException {
        if (documents.size() != 1) {
            throw new IOException("Only a document read from one source can be saved.");
        }
        synchronized (PdfMutex.get()) {
            documents.get(0).save(new File(path));
        }
    }

    public void saveIfModified() throws IOException {
        if (uris == null || uris.size() != 1) {
            throw new IOException("Only a document read from one file can be saved in place.");
        }
        saveIfModified(uris.get(0).getPath());
    }

    public void saveIfModified(String path) throws IOException {
        if (annotationProvider.isDirty()) {
            save(path);
        }
    }

    /**
     * A page of the document. Its text is read when first asked for.
     */
    public static final class Page {
        public final long nativeHandle;
        public final int pageIndex;
        /** Size in PDF points, after the page's rotation. */
        public final float width;
        public final float height;
        private final PDDocument document;
        private final int pageNumber;
        private PageText text;

        Page(PDDocument document, PDPage page, int pageIndex, int pageNumber) {
            this.document = document;
            this.pageNumber = pageNumber;
            this.pageIndex = pageIndex;
            final PDRectangle box = page.getCropBox();
            final boolean turned = page.getRotation() % 180 != 0;
            width = turned ? box.getHeight() : box.getWidth();
            height = turned ? box.getWidth() : box.getHeight();
            nativeHandle = nextHandle.getAndIncrement();
            pagesByHandle.put(nativeHandle, new WeakReference<>(this));
        }

        public PageText getText() {
            synchronized (PdfMutex.get()) {
                if (text == null) {
                    text = new PageText(height);
                    try {
                        text.read(document, pageNumber);
                    } catch (IOException e) {
                        // A page whose text can't be read shows no text.
                        text = new PageText(height);
                    }
                }
                return text;
            }
        }
    }

    /**
     * A line of text to paint: its left edge, its baseline measured from the top of the page, and
     * its font size, in points.
     */
    public static final class Line {
        public final String text;
        public final float x;
        public final float baseline;
        public final float fontSize;

        Line(String text, float x, float baseline, float fontSize) {
            this.text = text;
            this.x = x;
            this.baseline = baseline;
            this.fontSize = fontSize;
        }
    }

    /**
     * The text of a page: the characters with their rectangles (null for the spaces and line
     * breaks that the extraction adds), and the lines for painting.
     */
    public static final class PageText extends PDFTextStripper {
        public String text = "";
        public final List<RectF> charRects = new ArrayList<>();
        public final List<Line> lines = new ArrayList<>();
        private final StringBuilder builder = new StringBuilder();
        private final float pageHeight;

        PageText(float pageHeight) {
            this.pageHeight = pageHeight;
        }

        void read(PDDocument document, int pageNumber) throws IOException {
            setStartPage(pageNumber);
            setEndPage(pageNumber);
            getText(document);
            text = builder.toString();
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) {
            if (positions.isEmpty()) {
                return;
            }
            final TextPosition first = positions.get(0);
            lines.add(new Line(string, first.getX(), first.getY(), first.getFontSizeInPt()));
            for (TextPosition position : positions) {
                final RectF rect = new RectF(position.getX(), pageHeight - position.getY() + position.getHeight(),
                        position.getX() + position.getWidth(), pageHeight - position.getY());
                for (int i = 0; i < position.getUnicode().length(); i++) {
                    builder.append(position.getUnicode().charAt(i));
                    charRects.add(rect);
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            builder.append(' ');
            charRects.add(null);
        }

        @Override
        protected void writeLineSeparator() {
            builder.append('\n');
            charRects.add(null);
        }

        int charIndexAt(float x, float y, float tolerance) {
            for (int i = 0; i < charRects.size(); i++) {
                final RectF rect = charRects.get(i);
                if (rect != null && x >= rect.left - tolerance && x <= rect.right + tolerance
                        && y >= rect.bottom - tolerance && y <= rect.top + tolerance) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Start and end of the word around the character, or null for no character.
         */
        int[] wordAt(int index) {
            if (index < 0) {
                return null;
            }
            int start = index;
            int end = index + 1;
            while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
                start--;
            }
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            return new int[]{start, end};
        }

        /**
         * Joins the rectangles of the characters into one rectangle per line.
         */
        ArrayList<RectF> lineRects(List<Integer> indices) {
            final ArrayList<RectF> rects = new ArrayList<>();
            RectF line = null;
            for (int index : indices) {
                final RectF rect = charRects.get(index);
                if (rect == null) {
                    continue;
                }
                if (line != null && Math.abs(rect.bottom - line.bottom) < (line.top - line.bottom) / 2) {
                    line.left = Math.min(line.left, rect.left);
                    line.right = Math.max(line.right, rect.right);
                    line.top = Math.max(line.top, rect.top);
                } else {
                    line = new RectF(rect);
                    rects.add(line);
                }
            }
            return rects;
        }
    }
}
