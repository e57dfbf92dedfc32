/*
 * Stand-in for the system's external storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric does not have. It serves the folder
 * Environment.getExternalStorageDirectory() as the root "primary", with document ids
 * "primary:relative/path", and answers only what DocumentsContract asks of it for the automatic
 * backups: a document's row, its children, open, create, delete and the child check. It is a
 * plain ContentProvider, because Robolectric's resolver queries in the form DocumentsProvider
 * refuses. The start command and the tests register it
 * (Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY)); the app's
 * manifest does not.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary:";
    private static final String[] COLUMNS = {
        Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE,
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String path(String documentId) throws FileNotFoundException {
        if (documentId == null || !documentId.startsWith(ROOT)) throw new FileNotFoundException(documentId);
        String path = documentId.substring(ROOT.length());
        for (String part : path.split("/")) {
            if (part.equals("..")) throw new FileNotFoundException(documentId);
        }
        return path;
    }

    private static File file(String documentId) throws FileNotFoundException {
        String path = path(documentId);
        File base = Environment.getExternalStorageDirectory();
        return path.isEmpty() ? base : new File(base, path);
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        boolean directory = file.isDirectory();
        cursor.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, documentId)
            .add(Document.COLUMN_MIME_TYPE, directory ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_SIZE, directory ? null : file.length());
    }

    /** A document uri gives its row; a ".../children" uri lists the folder's documents. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            String documentId = DocumentsContract.getDocumentId(uri);
            File file = file(documentId);
            if (!file.exists()) return null;
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            List<String> segments = uri.getPathSegments();
            if ("children".equals(segments.get(segments.size() - 1))) {
                File[] children = file.listFiles();
                if (children == null) return null;
                String prefix = documentId.equals(ROOT) ? documentId : documentId + "/";
                for (File child : children) addRow(cursor, prefix + child.getName(), child);
            } else {
                addRow(cursor, documentId, file);
            }
            return cursor;
        } catch (FileNotFoundException | IllegalArgumentException unknown) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(DocumentsContract.getDocumentId(uri));
        if (!file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private static boolean isChild(String parentId, String documentId) throws FileNotFoundException {
        String parent = path(parentId);
        String child = path(documentId);
        return parent.isEmpty() ? !child.isEmpty() : child.startsWith(parent + "/");
    }

    /** The document calls of DocumentsContract: create, delete and the child check. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String documentId = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File file = new File(file(documentId), name);
                boolean directory = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                // An existing name makes createNewFile or mkdir return false, and then this
                // throws, whereas the system provider picks a unique name instead.
                if (!(directory ? file.mkdir() : file.createNewFile())) throw new IllegalStateException("Could not create " + name);
                String created = documentId.equals(ROOT) ? documentId + name : documentId + "/" + name;
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                    ? DocumentsContract.buildDocumentUriUsingTree(uri, created)
                    : DocumentsContract.buildDocumentUri(AUTHORITY, created));
            } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                // File.delete fails on a folder that still has contents, while the system provider
                // deletes a folder's contents along with it.
                if (!file(documentId).delete()) throw new IllegalStateException("Could not delete " + documentId);
            } else if (DocumentsContract.METHOD_IS_CHILD_DOCUMENT.equals(method)) {
                Uri target = extras.getParcelable(DocumentsContract.EXTRA_TARGET_URI, Uri.class);
                out.putBoolean(DocumentsContract.EXTRA_RESULT, isChild(documentId, DocumentsContract.getDocumentId(target)));
            } else {
                // Rename and move end up here, though the system provider supports them.
                throw new UnsupportedOperationException(method);
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every uri here, where a DocumentsProvider such as the system one answers with
        // the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
