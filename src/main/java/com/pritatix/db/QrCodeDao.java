/*
 * Stores and reads QR code metadata in the qr_code SQLite table through the helper obtained in the
 * constructor. saveQRMetaData maps a QRMetaData's user id, QR short code and share short code onto
 * the three qr_ columns and writes them as one row. getDataBean reads rows back into a new
 * QRMetaData by matching the group id column.
 */
package com.pritatix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pritatix.model.QRMetaData;

public class QrCodeDao {

    private MyDbHelper dbHelper;
    public final static String COLUMN_NAME_AVATAR = "avatar";

    public final static String TABLE_NAME = "qr_code";
    public final static String QR_COLUMN_NAME_ID = "_id";
    public final static String QR_GROUPID = "qr_groupid";
    public final static String QR_QRSHORTCODE = "qr_qrshortcode";
    public final static String QR_SHARESHORTCODE = "qr_shareShortCode";

    public QrCodeDao(Context context) {
        dbHelper = MyDbHelper.getInstance(context);
    }

    /*
       保存二维码信息
     */
    public void saveQRMetaData(QRMetaData qr){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(QR_GROUPID,qr.getUser_id());
        contentValues.put(QR_QRSHORTCODE,qr.getQr_short_code());
        contentValues.put(QR_SHARESHORTCODE,qr.getShare_short_code());
        if (db.isOpen()){
            // replace runs INSERT OR REPLACE, so if this row conflicts on a unique key in the
            // table, the existing row is deleted and this one is inserted.
            db.replace(TABLE_NAME,null,contentValues);
        }
    }

    /*
       查询表中的数据,根据Group_ID获取ShareShortCode
     */
    public QRMetaData getDataBean(String group_id){
        // This object is returned even when no row matches, so callers get one with unset fields
        // rather than null.
        QRMetaData qr = new QRMetaData();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from qr_code where qr_groupid = ?";
        Cursor cursor = db.rawQuery(sql,new String[]{group_id});
        if (db.isOpen()){
            // Each matching row overwrites the same object, so when several rows share one group
            // id the last row read wins.
            while (cursor.moveToNext()){
                String group_id_qr = cursor.getString(cursor.getColumnIndex(QR_GROUPID));
                qr.setUser_id(group_id_qr);
                String short_code = cursor.getString(cursor.getColumnIndex(QR_QRSHORTCODE));
                qr.setQr_short_code(short_code);
                String share_code = cursor.getString(cursor.getColumnIndex(QR_SHARESHORTCODE));
                qr.setShare_short_code(share_code);
            }
            cursor.close();
        }
        return qr;
    }
}
