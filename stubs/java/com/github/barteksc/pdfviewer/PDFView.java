// Stand-in for com.github.barteksc's PDFView (android-pdf-viewer is not served, and its renderer
// is native Android code). It renders no page: it shows a plain white or, in night mode, black
// view. It does count the file's real pages (with Apache PDFBox), keeps the current page, and
// calls the load and page-change listeners as the viewer does, on the main thread.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;

public class PDFView extends View {
    private int pageCount;
    private int currentPage;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Moves to the page, kept within the document, and reports it; nothing before a load. */
    public void jumpTo(int page) {
        if (pageCount == 0)
            return;
        currentPage = within(page);
        if (onPageChangeListener != null)
            onPageChangeListener.onPageChanged(currentPage, pageCount);
    }

    private int within(int page) {
        return Math.max(0, Math.min(page, pageCount - 1));
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private boolean nightMode;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator nightMode(boolean nightMode) {
            this.nightMode = nightMode;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        /** Reads the page count; a file that can't be read leaves the view unloaded. */
        public void load() {
            setBackgroundColor(nightMode ? Color.BLACK : Color.WHITE);
            pageCount = 0;
            onPageChangeListener = onPageChange;
            try (PDDocument document = Loader.loadPDF(file)) {
                pageCount = document.getNumberOfPages();
            } catch (Exception e) {
                return;
            }
            currentPage = within(defaultPage);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (onLoad != null)
                        onLoad.loadComplete(pageCount);
                    if (onPageChange != null)
                        onPageChange.onPageChanged(currentPage, pageCount);
                }
            });
        }
    }
}
