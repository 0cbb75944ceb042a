/*
 * Shows a button that asks the FormList context to open a file picker or the camera, and keeps a
 * list of attached content Uris next to a column of rows in _llChooser that show each file's name
 * and icon. add reads a Uri's name, type and size through the ContentResolver, rejects files over
 * the size limit or without a name, then stores the Uri and builds its row with addRow. The
 * _attachments list and the rows are kept in the same order, so the row at position i stands for
 * the Uri at i; the row's remove button and deleteAll rely on this.
 */
package com.weldarex.d2link;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FileChooser extends RelativeLayout {
    static final String ATTACHMENT = "Attachment";
    static final int THUMBNAIL_SIZE = 48;
    /**
     * MAX_SIZE_MB * ONE_MB is 4 * 1048576 = 4194304 bytes, the largest size add accepts.
     */
    static final int ONE_MB = (1024*1024);
    static final int MAX_SIZE_MB = 4;

    /**
     * By default the button opens the generic file picker.
     */
    int _actionCode = FormList.CHOOSE_FILE_CODE;
    Button _btnAttach = null;
    LinearLayout _llChooser = null;
    Context _context = null;
    String _label = null;
    ArrayList<Uri> _attachments = new ArrayList<Uri>();

    /**
     * Leaves _context null and does not call initialize, so no chooser layout is inflated and
     * _llChooser stays null.
     */
    public FileChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileChooser(Context context, String label) {
        super(context);
        _context = context;
        _label = label;
        _actionCode = FormList.CHOOSE_FILE_CODE;
        initialize();
    }

    public FileChooser(Context context, String label, int actionCode) {
        super(context);
        _context = context;

        _actionCode = actionCode;
        _label = label;

        initialize();
    }

    /**
     * Inflates the chooser layout into this view and wires the button; _context and _label must be
     * set first, as both labelled constructors do.
     */
    public void initialize() {
        setPadding(5, 0, 10, 5);

        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.filechooser, this, true);

        _llChooser = (LinearLayout) findViewById(R.id.llChooser);

        _btnAttach = (Button) findViewById(R.id.btnChooser);
        _btnAttach.setText(_label);
        _btnAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.requestFocusFromTouch();

                Intent intent = new Intent();
                // The action code doubles as the request code for the result sent back to the
                // FormList. CHOOSE_FILE_CODE picks any file, CAMERA_CODE takes a photo, and any other
                // code makes the button do nothing.
                switch (_actionCode) {
                    case FormList.CHOOSE_FILE_CODE:
                        intent.setType("*/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        ((FormList) _context).startActivityForResult(Intent.createChooser(intent, ATTACHMENT), _actionCode);
                        break;
                    case FormList.CAMERA_CODE:
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        ((FormList) _context).startActivityForResult(intent, _actionCode);
                        break;
                }
            }
        });
    }

    public String getKey() {
        return(_label);
    }

    /**
     * Joins the file names shown in the rows with commas, e.g. "a.jpg,b.pdf"; with no rows it
     * returns an empty string.
     */
    public String getValue() {
        StringBuffer sb = new StringBuffer();

        for(int i=0;i<_llChooser.getChildCount(); i++) {
            RelativeLayout row = (RelativeLayout) _llChooser.getChildAt(i);

            if ( sb.length() > 0 ) sb.append(",");
            sb.append(((TextView) row.findViewById(R.id.tvAttachment)).getText());
        }

        return(sb.toString());
    }

    public Uri getAt(int index) {
        return(_attachments.get(index));
    }

    public ArrayList<Uri> getAttachments() {
        return(_attachments);
    }

    /**
     * Removes only the Uri; the caller must remove the matching row too, as the row's remove
     * button does, to keep the list and rows in step.
     */
    public void deleteAt(int index) {
        _attachments.remove(index);
    }

    public void deleteAll() {
        _attachments.clear();
        _llChooser.removeAllViews();
    }

    public void add(Uri u) {
        if ( u != null ) {
            try {
                long origId = 0;
                long size = 0;
                String fileName = "";
                String mimeType = "";
                ContentResolver cr = _context.getContentResolver();

                Cursor cursor = cr.query(u, null, null, null, null);
                cursor.moveToFirst();

                // Columns are matched by name, _ID and SIZE exactly, DISPLAY_NAME and MIME_TYPE by
                // prefix. A missing SIZE column leaves size 0, so the file passes the limit; a
                // missing name leaves the file unattached. A null cursor throws into the outer
                // catch and nothing is added.
                for(int i=0;i<cursor.getColumnCount(); i++) {
                    try {
                        String cn = cursor.getColumnName(i);
                        if (cn.equals(MediaStore.MediaColumns._ID)) {
                            origId = cursor.getLong(i);
                        } else if (cn.startsWith(MediaStore.MediaColumns.DISPLAY_NAME)) {
                            fileName = cursor.getString(i);
                        } else if (cn.startsWith(MediaStore.MediaColumns.MIME_TYPE)) {
                            mimeType = cursor.getString(i);
                        } else if (cn.equals(MediaStore.MediaColumns.SIZE)) {
                            size = cursor.getLong(i);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // For example 5000000 bytes exceeds 4194304, so the file only triggers the toast
                // and is not attached.
                if ( size > (MAX_SIZE_MB * ONE_MB) ) {
                    Toast toast = Toast.makeText(_context, "Size exceeds " + MAX_SIZE_MB + "MB limit!", Toast.LENGTH_SHORT);
                    toast.show();
                } else if ( fileName.length() > 0 ) {
                    _attachments.add(u);
                    addRow(origId, fileName, mimeType);
                }
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds a row to _llChooser, not to this layout.
     */
    private void addRow(long origId, String fileName, String mimeType) {
        try {
            ContentResolver cr = _context.getContentResolver();

            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout rlRow = (RelativeLayout) inflater.inflate(R.layout.attachmentrow, null);

            TextView tv = (TextView) rlRow.findViewById(R.id.tvAttachment);
            tv.setText(fileName);

            // The generic attach icon stays for any type not listed below; images get a micro
            // thumbnail looked up by the media id that add read.
            Drawable thumb = _context.getResources().getDrawable(R.drawable.attach);
            if ( mimeType.startsWith("image/") ) {
                Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, origId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                thumb = new BitmapDrawable(bmp);
            } else if ( mimeType.startsWith("audio/") ) {
                thumb = _context.getResources().getDrawable(R.drawable.audio);
            } else if ( mimeType.startsWith("video/") ) {
                thumb = _context.getResources().getDrawable(R.drawable.video);
            } else if ( mimeType.equals("application/pdf") ) {
                thumb = _context.getResources().getDrawable(R.drawable.pdf);
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they are set here to
            // 48 by 48.
            thumb.setBounds(0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            tv.setCompoundDrawables(thumb, null, null, null);

            ImageButton ib = (ImageButton) rlRow.findViewById(R.id.ibRemove);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's parent is the row root, and its position among _llChooser's
                    // children is also the Uri's position in _attachments, so both are removed at
                    // the same index.
                    RelativeLayout rlRow = (RelativeLayout) v.getParent();
                    for(int i=0; i<_llChooser.getChildCount(); i++) {
                        if (_llChooser.getChildAt(i) == rlRow) {
                            deleteAt(i);
                            _llChooser.removeView(rlRow);
                            break;
                        }
                    }
                }
            });

            _llChooser.addView(rlRow);
        } catch (Exception e) {
            // No row was added, so the Uri that add() stored for it goes too.
            _attachments.remove(_attachments.size() - 1);
        }
    }
}
