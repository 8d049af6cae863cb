/*
 * Displays a PDF file one page at a time as a bitmap, with previous, next and close buttons and a
 * field for typing a page number. onAttach opens a PdfRenderer on the file path passed in the
 * fragment arguments and finishes the activity if that fails. onCreateView records the display
 * size, and onViewCreated wires the views and shows the saved page or the first page. Every page
 * change goes through showPage, which swaps the single open PdfRenderer.Page, renders it into a
 * scaled bitmap and calls updateUi to sync the buttons and page text. onDetach releases the
 * bitmap, page, renderer and file descriptor, and each user interaction calls
 * WebViewActivity.startScreenLock.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.view.CustomImageView;

/**
 * Acts as the click listener for the previous, next and close buttons; onClick tells them apart by
 * view id.
 */
public class PdfRendererFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "PdfRendererFragment";

    /**
     * Key string for saving the state of current page index.
     */
    private static final String STATE_CURRENT_PAGE_INDEX = "current_page_index";

    /**
     * File descriptor of the PDF.
     */
    private ParcelFileDescriptor mFileDescriptor;

    /**
     * {@link PdfRenderer} to render the PDF.
     */
    private PdfRenderer mPdfRenderer;

    /**
     * Page that is currently shown on the screen.
     */
    private PdfRenderer.Page mCurrentPage;

    /**
     * {@link ImageView} that shows a PDF page as a {@link Bitmap}
     */
    private ImageView mImageView;

    /**
     * Button to move to the previous page.
     */
    private View mButtonPrevious;

    /**
     * Button to move to the next page.
     */
    private View mButtonNext;

    /**
     * Button to close this screen.
     */
    private View mButtonClose;

    /**
     * {@link EditText} to enter the page number to show.
     */
    private EditText inputPage;

    /**
     * {@link TextView} to show the number of pages.
     */
    private TextView maxPage;

    /**
     * {@link TextView} that takes the focus away from the page input.
     */
    private TextView dummyView;

    /**
     * Display size.
     */
    public int dispWidth = 0;
    /**
     * Set in onCreateView, which runs before onViewCreated calls showPage; there, dispWidth picks
     * the render scale.
     */
    public int dispHeight = 0;


    /**
     * PDF directory.
     */
    private static final String PDF_DIR_NAME = "kaisakuPdfDir";

    /**
     * Bundle key for the PDF file path
     */
    public static final String BUNDLE_DATA_PDF_URL = "bundle_pdf_url";

    /**
     * Assigned in onViewCreated and used by the editor-action listener to hide the keyboard after
     * a page number is entered.
     */
    InputMethodManager inputMethodManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {

        //get display size.
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Reads the default display's size in pixels here so it is ready before the first page is
        // rendered.
        Display disp = wm.getDefaultDisplay();
        Point p = new Point();
        disp.getSize(p);
        dispWidth = p.x;
        dispHeight = p.y;

        return inflater.inflate(R.layout.pdf_renderer_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageView = (ImageView) view.findViewById(R.id.pdf_image_view);
        mButtonPrevious = view.findViewById(R.id.previous_pdf_button);
        mButtonNext = view.findViewById(R.id.next_pdf_button);
        mButtonClose = view.findViewById(R.id.close_pdf_button);
        inputPage = (EditText)view.findViewById(R.id.pdf_page_input);
        maxPage = (TextView)view.findViewById(R.id.pdf_max_page);
        dummyView = (TextView)view.findViewById(R.id.pdf_dummy_view);

        mButtonPrevious.setOnClickListener(this);
        mButtonNext.setOnClickListener(this);
        mButtonClose.setOnClickListener(this);

        // The autofill call is only made on API level 26 or later.
        if (Build.VERSION.SDK_INT >= 26) {
            AutofillSetting.removeAutofillFromMenu(inputPage);
        }

        /**
         * Calls startScreenLock when ImageView is touched.
         */
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch to the image view's own handling after the
                // screen lock is restarted.
                WebViewActivity.startScreenLock();
                // Not to allow any process in any other classes
                // that have OnTouchListener interface implemented,
                // make the return value false to continue process.
                return false;
            }
        });

        /**
         * Input method manager used to hide the soft keyboard.
         */
        inputMethodManager = (InputMethodManager)getActivity().
                                                  getSystemService(Context.INPUT_METHOD_SERVICE);

        /**
         * Calls startScreenLock when inputPage is touched.
         */
        inputPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                WebViewActivity.startScreenLock();
                // Not to allow any process in any other classes
                // that have OnTouchListener interface implemented,
                // make the return value false to continue process.
                return false;
            }
        });

        /**
         * Shows the entered page when the input is done.
         */
        inputPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the Done action jumps to a page; any other action still restarts the screen
                // lock below and returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    SpannableStringBuilder sb = (SpannableStringBuilder)inputPage.getText();
                    String str = sb.toString();
                    // The typed number is one-based, so "3" becomes index 2; an empty or
                    // unparsable entry leaves page at 0 and shows the first page.
                    int page = 0;
                    if (str != null && str.length()>0) {
                        try{
                            page = Integer.parseInt(str) - 1;
                        }
                        catch (Exception e){
                            Log.e(TAG, "PRF0003", e.toString());
                        }
                    }

                    int pageMax = mPdfRenderer.getPageCount();
                    // Input that is out of range does not move the view, for example "0" (index
                    // -1) or "12" in a 10-page file (index 11). The field is reset to the current
                    // one-based page number with the caret at the end.
                    if(page>=0 && page<pageMax){
                        showPage(page);
                    }
                    else {
                        String pageIndex = String.valueOf(mCurrentPage.getIndex() + 1);
                        inputPage.setText(pageIndex);
                        inputPage.setSelection(pageIndex.length());
                    }

                    // The keyboard is hidden and focus moves to dummyView, so the field no longer
                    // holds focus after entry.
                    inputMethodManager.hideSoftInputFromWindow(inputPage.getWindowToken(),
                                                               InputMethodManager.HIDE_NOT_ALWAYS);
                    dummyView.requestFocus();
                }

                WebViewActivity.startScreenLock();
                // Not to allow any process in any other classes
                // that have OnTouchListener interface implemented,
                // make the return value false to continue process.
                return false;
            }
        });

        CustomImageView cimage = (CustomImageView) view.findViewById(R.id.pdf_image_view);

        // Show the first page by default.
        int index = 0;
        // If there is a savedInstanceState (screen orientations, etc.), we restore the page index.
        if (null != savedInstanceState) {
            // Falls back to index 0 when no index was saved, for example when no page had been
            // shown before saving.
            index = savedInstanceState.getInt(STATE_CURRENT_PAGE_INDEX, 0);
        }
        showPage(index);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Focus goes to dummyView on every resume so the page field does not start focused.
        dummyView.requestFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Opening in onAttach means the renderer exists before onViewCreated shows a page. On
            // failure the activity is finished and mPdfRenderer stays null, so showPage then does
            // nothing.
            openRenderer(activity);
        } catch (Exception e) {
            Log.e(TAG, "PRF0001", e.toString());
            activity.finish();
        }
    }

    @Override
    public void onDetach() {
        try {
            // Failures while closing are only logged, so detaching always continues to
            // super.onDetach.
            closeRenderer();
        } catch (Exception e) {
            Log.e(TAG, "PRF0002", e.toString());
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The index is saved only when a page is open; onViewCreated then reads it back and shows
        // that page again.
        if (null != mCurrentPage) {
            outState.putInt(STATE_CURRENT_PAGE_INDEX, mCurrentPage.getIndex());
        }
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void openRenderer(Activity activity) throws IOException {
        // Opens the PDF file whose path is given in the arguments.
        try {
            // The arguments must hold BUNDLE_DATA_PDF_URL before attach; the file is opened
            // read-only.
            String filePath = getArguments().getString(BUNDLE_DATA_PDF_URL, "");
            mFileDescriptor = ParcelFileDescriptor.open(new File(filePath),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        catch(IOException eio){
            // The IOException is passed on unchanged to onAttach, which logs it and finishes the
            // activity.
            throw eio;
        }

        // This is the PdfRenderer we use to render the PDF.
        mPdfRenderer = new PdfRenderer(mFileDescriptor);
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    private void closeRenderer() throws IOException {
        // Releases in dependency order: the bitmap is detached from the view, the open page is
        // closed before the renderer it came from, and the file descriptor is closed last.
        if (null != mImageView) {
            mImageView.setImageBitmap(null);
        }
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }
        if (null != mPdfRenderer) {
            mPdfRenderer.close();
        }
        if (null != mFileDescriptor) {
            mFileDescriptor.close();
        }
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        try {
            // Only the upper bound is checked here; callers keep the index non-negative through
            // the disabled previous button and the range check on typed input.
            if (mPdfRenderer != null && mPdfRenderer.getPageCount() > index) {
                // Make sure to close the current page before opening another one.
                if (null != mCurrentPage) {
                    mCurrentPage.close();
                }
                // Use `openPage` to open a specific page in PDF.
                mCurrentPage = mPdfRenderer.openPage(index);

                // Important: the destination bitmap must be ARGB (not RGB).
                int width = mCurrentPage.getWidth();
                mCurrentPage.getHeight();
                // Uses an integer scale: display width divided by page width, plus one. For a
                // 1080-pixel display and a 595-point page, 1080 / 595 = 1, so kakudai is 2 and the
                // bitmap is 1190 pixels wide. A page wider than the display still gets a scale of
                // 1.
                int kakudai = dispWidth / width + 1;
                Bitmap bitmap = null;
                // Lowers the scale until the bitmap can be allocated.
                while (bitmap == null || kakudai < 1) {
                    try {
                        bitmap = Bitmap.createBitmap(mCurrentPage.getWidth()*kakudai,
                                mCurrentPage.getHeight()*kakudai,
                                Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError err) {
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        // After an OutOfMemoryError the next attempt uses a scale one smaller, for
                        // example 2 and then 1.
                        kakudai--;
                    }
                }

                // Here, we render the page onto the Bitmap.
                // To render a portion of the page, use the second and third parameter. Pass nulls
                // to get the default result.
                // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
                mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // Display the page
                mImageView.setImageBitmap(bitmap);
                // updateUi needs mCurrentPage to be set, which the steps above guarantee.
                updateUi();
            }
        }
        catch(Exception e){
            Log.e(TAG, "PRF0004", e.toString());
        }
    }

    /**
     * Updates the state of 2 control buttons and the page numbers in response to the current page index.
     */
    private void updateUi() {
        // Called only from showPage after a page has been opened, so mCurrentPage and mPdfRenderer
        // are both set.
        int index = mCurrentPage.getIndex();
        int pageCount = mPdfRenderer.getPageCount();
        String pageIndex = String.valueOf(index+1);
        // Previous is disabled on index 0 and next on the last page; with 10 pages at index 9, the
        // test 9 + 1 < 10 is false.
        mButtonPrevious.setEnabled(0 != index);
        mButtonNext.setEnabled(index + 1 < pageCount);
        inputPage.setText(pageIndex);
        inputPage.setSelection(pageIndex.length());
        maxPage.setText(String.valueOf(pageCount));
    }


    /**
     * Gets the number of pages in the PDF.
     *
     * @return The number of pages.
     */
    public int getPageCount() {
        // Valid only after onAttach has opened the renderer.
        return mPdfRenderer.getPageCount();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Index -1 is not reached while updateUi keeps previous disabled on the first page; a
            // next index past the end is dropped by showPage's bound check.
            case R.id.previous_pdf_button: {
                // Move to the previous page
                showPage(mCurrentPage.getIndex() - 1);
                break;
            }
            case R.id.next_pdf_button: {
                // Move to the next page
                showPage(mCurrentPage.getIndex() + 1);
                break;
            }
            case R.id.close_pdf_button: {
                // Close this screen
                getActivity().finish();
                break;
            }
        }
        // Runs after every click, including close.
        WebViewActivity.startScreenLock();
    }
}
