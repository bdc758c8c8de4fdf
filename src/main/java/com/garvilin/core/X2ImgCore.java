package com.garvilin.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One opened document, read page by page. PDF files (password-protected ones included) are parsed
 * and drawn by pdfbox-android. CBZ archives (images in entry name order) and single images are
 * decoded with BitmapFactory. XPS and EPUB are only a stand-in: their pages are counted from the
 * document's own parts (the XPS fixed pages, the EPUB spine) and every page is drawn blank, since
 * no renderer for them is available.
 * <p>
 * All access is synchronized, because pages are drawn from a worker thread while the screen may
 * release the document.
 */
public class X2ImgCore {

    private static final int UNKNOWN = 0;
    private static final int PDF = 1;
    private static final int IMAGE = 2;
    private static final int CBZ = 3;
    private static final int XPS = 4;
    private static final int EPUB = 5;
    private static final int ZIP = 6;

    // Size of the XPS and EPUB stand-in pages, and of any page that cannot be measured.
    private static final PointF DEFAULT_SIZE = new PointF(595, 842);

    private static final Pattern OPF_PATH = Pattern.compile("full-path\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern SPINE_ITEM = Pattern.compile("<(\\w+:)?itemref[\\s/>]");

    private File file;
    private byte[] buffer;
    private int kind;

    private PDDocument pdf;
    private PDFRenderer renderer;
    private boolean needsPassword = false;

    // Image entries of a CBZ, in name order.
    private List<String> entries = new ArrayList<String>();
    private int pageCount;
    private PointF[] sizes;
    private boolean destroyed = false;

    public X2ImgCore(Context context, String path) throws IOException {
        File f = new File(path);
        if (!f.isFile() || !f.canRead())
            throw new FileNotFoundException(path);
        file = f;
        open(context, kindOfName(f.getName()));
    }

    public X2ImgCore(Context context, byte[] buffer, String mimeType) throws IOException {
        if (buffer == null || buffer.length == 0)
            throw new IOException("empty document");
        this.buffer = buffer;
        open(context, kindOfType(mimeType));
    }

    private void open(Context context, int kind) throws IOException {
        if (kind == UNKNOWN)
            kind = sniff();
        this.kind = kind;
        if (kind == PDF) {
            PDFBoxResourceLoader.init(context);
            try {
                loadPdf("");
            } catch (InvalidPasswordException e) {
                needsPassword = true;
            }
        } else if (kind == IMAGE) {
            pageCount = 1;
            sizes = new PointF[1];
            if (pageSize(0) == null)
                throw new IOException("not a readable image");
        } else {
            scanZip();
        }
    }

    private static int kindOfName(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (ext.equals("pdf"))
            return PDF;
        if (ext.equals("xps") || ext.equals("oxps"))
            return XPS;
        if (ext.equals("cbz"))
            return CBZ;
        if (ext.equals("epub"))
            return EPUB;
        if (ext.matches("png|jpe|jpeg|jpg|jfif|jfif-tbnl|tif|tiff|gif|bmp|webp"))
            return IMAGE;
        return UNKNOWN;
    }

    private static int kindOfType(String mimeType) {
        if (mimeType == null)
            return UNKNOWN;
        String type = mimeType.toLowerCase(Locale.US);
        if (type.equals("application/pdf"))
            return PDF;
        if (type.contains("xps"))
            return XPS;
        if (type.contains("cbz") || type.contains("comicbook"))
            return CBZ;
        if (type.startsWith("application/epub"))
            return EPUB;
        if (type.startsWith("image/"))
            return IMAGE;
        return UNKNOWN;
    }

    /**
     * Guesses the format from the first bytes: "%PDF" is a PDF, "PK" a zip whose parts decide
     * between XPS, EPUB and CBZ, anything else is tried as an image.
     */
    private int sniff() throws IOException {
        byte[] head = new byte[4];
        InputStream in = openSource();
        int n;
        try {
            n = in.read(head);
        } finally {
            in.close();
        }
        String magic = n > 0 ? new String(head, 0, n, "ISO-8859-1") : "";
        if (magic.startsWith("%PDF"))
            return PDF;
        if (magic.startsWith("PK"))
            return ZIP;
        return IMAGE;
    }

    private InputStream openSource() throws IOException {
        if (file != null)
            return new BufferedInputStream(new FileInputStream(file));
        return new ByteArrayInputStream(buffer);
    }

    private void loadPdf(String password) throws IOException {
        PDDocument doc = (file != null) ? PDDocument.load(file, password) : PDDocument.load(buffer, password);
        if (pdf != null)
            pdf.close();
        pdf = doc;
        renderer = new PDFRenderer(doc);
        needsPassword = false;
    }

    /**
     * Reads the zip once: image entries for a CBZ, fixed pages for an XPS, container and package
     * files for an EPUB. A zip of unknown type is taken as XPS, then EPUB, then CBZ.
     */
    private void scanZip() throws IOException {
        int fixedPages = 0;
        String container = null;
        Map<String, String> packages = new HashMap<String, String>();
        ZipInputStream zip = new ZipInputStream(openSource());
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                String lower = name.toLowerCase(Locale.US);
                if (entry.isDirectory() || lower.startsWith("__macosx/"))
                    continue;
                // Large XPS parts may be split into pieces; the first piece stands for the page.
                if (lower.endsWith(".fpage") || lower.endsWith(".fpage/[0].piece"))
                    fixedPages++;
                else if (lower.equals("meta-inf/container.xml"))
                    container = readText(zip);
                else if (lower.endsWith(".opf"))
                    packages.put(name, readText(zip));
                else if (kindOfName(lower) == IMAGE && !lower.endsWith(".tif") && !lower.endsWith(".tiff"))
                    entries.add(name);
            }
        } finally {
            zip.close();
        }
        Collections.sort(entries);

        if (kind == ZIP)
            kind = fixedPages > 0 ? XPS : (container != null || !packages.isEmpty()) ? EPUB : CBZ;
        if (kind == XPS) {
            pageCount = fixedPages;
        } else if (kind == EPUB) {
            pageCount = countSpine(container, packages);
        } else {
            pageCount = entries.size();
        }
        if (pageCount == 0)
            throw new IOException("no pages");
        sizes = new PointF[pageCount];
    }

    /**
     * Counts the itemref elements of the package file named by META-INF/container.xml (or of the
     * first package file found).
     */
    private static int countSpine(String container, Map<String, String> packages) {
        String opf = null;
        if (container != null) {
            Matcher m = OPF_PATH.matcher(container);
            if (m.find())
                opf = packages.get(m.group(1));
        }
        if (opf == null && !packages.isEmpty())
            opf = packages.values().iterator().next();
        if (opf == null)
            return 0;
        int count = 0;
        Matcher m = SPINE_ITEM.matcher(opf);
        while (m.find())
            count++;
        return count;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0)
            out.write(chunk, 0, n);
        return out.toByteArray();
    }

    private static String readText(InputStream in) throws IOException {
        return new String(readAll(in), "UTF-8");
    }

    private byte[] readEntry(String name) throws IOException {
        ZipInputStream zip = new ZipInputStream(openSource());
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals(name))
                    return readAll(zip);
            }
        } finally {
            zip.close();
        }
        throw new FileNotFoundException(name);
    }

    /**
     * Decodes the image of a CBZ page or of a single image; with inJustDecodeBounds only its size.
     */
    private Bitmap decodeImage(int page, BitmapFactory.Options options) throws IOException {
        if (kind == CBZ) {
            byte[] data = readEntry(entries.get(page));
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        if (file != null)
            return BitmapFactory.decodeFile(file.getPath(), options);
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
    }

    /**
     * Size in points of a page, or null when it cannot be measured.
     */
    private PointF pageSize(int page) throws IOException {
        if (kind == PDF) {
            PDPage pdPage = pdf.getPage(page);
            PDRectangle box = pdPage.getCropBox();
            int rotation = pdPage.getRotation();
            if (rotation == 90 || rotation == 270)
                return new PointF(box.getHeight(), box.getWidth());
            return new PointF(box.getWidth(), box.getHeight());
        }
        if (kind == XPS || kind == EPUB)
            return DEFAULT_SIZE;
        if (sizes[page] == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeImage(page, options);
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;
            sizes[page] = new PointF(options.outWidth, options.outHeight);
        }
        return sizes[page];
    }

    public synchronized boolean needsPassword() {
        return needsPassword;
    }

    /**
     * Reopens the PDF with the given password; true when it opens (or none was needed).
     */
    public synchronized boolean authenticatePassword(String password) {
        if (!needsPassword)
            return true;
        if (destroyed)
            return false;
        try {
            loadPdf(password == null ? "" : password);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized int countPages() {
        if (destroyed)
            return 0;
        if (kind == PDF)
            return needsPassword ? 0 : pdf.getNumberOfPages();
        return pageCount;
    }

    /**
     * Page size in points (pixels for images). Never fails: a page that cannot be measured
     * reports an A4 size.
     */
    public synchronized PointF getPageSize(int page) {
        if (page < 0 || page >= countPages())
            return new PointF(DEFAULT_SIZE.x, DEFAULT_SIZE.y);
        try {
            PointF size = pageSize(page);
            if (size != null && size.x > 0 && size.y > 0)
                return new PointF(size.x, size.y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new PointF(DEFAULT_SIZE.x, DEFAULT_SIZE.y);
    }

    /**
     * Draws the page scaled to pageW x pageH; the patch at patchX, patchY of that scaled page
     * fills the bitmap, on white. Decoding errors leave the patch white; OutOfMemoryError is
     * passed on so callers can retry smaller.
     */
    public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (page < 0 || page >= countPages() || pageW <= 0 || pageH <= 0)
            return;
        canvas.clipRect(0, 0, patchW, patchH);
        canvas.translate(-patchX, -patchY);
        try {
            if (kind == PDF) {
                PointF size = getPageSize(page);
                // The renderer fills the page with this paint before drawing, then sets its own
                // colours on it.
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                renderer.renderPageToGraphics(page, paint, canvas, pageW / size.x, pageH / size.y);
            } else if (kind == IMAGE || kind == CBZ) {
                PointF size = pageSize(page);
                if (size == null)
                    return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (size.x / (options.inSampleSize * 2) >= pageW
                        && size.y / (options.inSampleSize * 2) >= pageH)
                    options.inSampleSize *= 2;
                Bitmap image = decodeImage(page, options);
                if (image != null) {
                    canvas.drawBitmap(image, null, new RectF(0, 0, pageW, pageH), new Paint(Paint.FILTER_BITMAP_FLAG));
                    image.recycle();
                }
            }
            // XPS and EPUB: stand-in only, the page stays blank (no renderer for these formats).
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void onDestroy() {
        destroyed = true;
        if (pdf != null) {
            try {
                pdf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        pdf = null;
        renderer = null;
        buffer = null;
        entries.clear();
    }
}
