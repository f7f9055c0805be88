/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (the served AAR's native library is built for
 * Android devices only). It holds just the members YggStore calls and hands on to the platform's SQLite. The file
 * is not encrypted; the key is kept as a salted SHA-256 check in the file, so that, as with SQLCipher, a database
 * opens only with the key it was created with.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import java.security.MessageDigest;
import java.util.Arrays;

public class SQLiteDatabase {
    public interface CursorFactory {}

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) { this.db = db; }

    public static void loadLibs(Context ctx) {}

    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] password, CursorFactory factory) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS cipher_key(h BLOB)");
            byte[] h = digest(password);
            try (Cursor c = db.rawQuery("SELECT h FROM cipher_key", null)) {
                if (!c.moveToFirst()) db.execSQL("INSERT INTO cipher_key(h) VALUES(?)", new Object[]{h});
                else if (!MessageDigest.isEqual(c.getBlob(0), h)) throw new SQLiteException("file is not a database");
            }
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return new SQLiteDatabase(db);
    }

    private static byte[] digest(byte[] password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update("sqlcipher-stand-in".getBytes());
            return md.digest(password == null ? new byte[0] : Arrays.copyOf(password, password.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void execSQL(String sql) { db.execSQL(sql); }
    public void execSQL(String sql, Object[] args) { db.execSQL(sql, args); }
    public Cursor rawQuery(String sql, String[] args) { return db.rawQuery(sql, args); }
    public boolean isOpen() { return db.isOpen(); }
    public void close() { db.close(); }

    public static class SQLiteException extends android.database.sqlite.SQLiteException {
        public SQLiteException(String msg) { super(msg); }
    }
}
