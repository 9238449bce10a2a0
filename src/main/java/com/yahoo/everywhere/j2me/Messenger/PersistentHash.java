/*
 * Provides a Hashtable of string keys to string values backed by an RMS RecordStore. Each value is
 * wrapped in a DataItem that holds the string, its record ID and a status. put(), remove() and
 * clear() only change the status flags. sync() then writes the changes: it adds NEW items,
 * overwrites MODIFIED ones and deletes DELETED ones. The constructor opens or creates the store
 * and loads every record. close() syncs, closes the store and empties memory, so changes made
 * after the last sync() or close() are not stored. Each record holds the key and then the value,
 * both written with writeUTF.
 */
package com.yahoo.everywhere.j2me.Messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * <pre>
 * 以RecordStore為底層的Hashtable
 * 各項目的變更先標記狀態, 做sync()時才寫回RecordStore
 * get, put, remove, sync 都是 synchronized
 */
public class PersistentHash extends Hashtable {

	/**
	 * Null after close(), which makes a later close() a no-op and makes getLastModified() return
	 * 0.
	 */
	protected RecordStore rs;
	protected String db;

	/**
	 * <pre>
	 * opens the underlying recordStore and loads its records
	 * <pre/>
	 */
	public PersistentHash(String dbName) throws RecordStoreException {
		db = dbName;
		/**
		 * 開始從rs將資料刷到Hashtable
		 */
		rs = RecordStore.openRecordStore(db, true);
		// A null filter and comparator load every record in store order.
		readRecords(null, null, false);
	}

	/**
	 * <pre>
	 * 取得最後更新的時間 ms for underlying recordStore
	 * </pre>
	 */
	public long getLastModified() {
		// Returns 0 when there is no store, or when the store reports that it is not open.
		long rtn = 0;
		try {
			if (rs != null)
				rtn = rs.getLastModified();
		}
		catch (RecordStoreNotOpenException e) {
			rtn = 0;
		}
		return rtn;
	}

	/**
	 * <pre>
	 * sync to underlying recordStore and then close it
	 * </pre>
	 */
	public synchronized void close() throws RecordStoreException {
		if (rs == null)
			return;
		sync();
		rs.closeRecordStore();
		rs = null;
		// Uses the Hashtable's own clear(), because this class's clear() only marks items as
		// deleted.
		super.clear();
	}

	/**
	 * <pre>
	 * 標示所有項目待刪除, 下次做sync()才真正刪除
	 * </pre>
	 */
	public synchronized void clear() {
		// Items stay in memory marked DELETED, so get() already returns null for them, and sync()
		// removes them from the store.
		Enumeration vals = elements();
		while (vals.hasMoreElements()) {
			DataItem di = (DataItem) vals.nextElement();
			di.status = DataItem.DELETED;
		}
	}

	/**
	 * <pre>
	 * 取對應的val字串
	 * </pre>
	 */
	public synchronized Object get(Object key) {
		// A null key returns null instead of reaching Hashtable.get().
		if (key == null)
			return null;
		DataItem item = (DataItem) super.get(key);
		if (item == null || item.status == DataItem.DELETED)
			return null;
		else
			return item.data;
	}

	/**
	 * <pre>
	 * 將新項目put到hash table裡
	 * </pre>
	 */
	public synchronized Object put(Object key, Object value) {
		// A null key or value is ignored: nothing is stored and null is returned.
		if (key == null || value == null)
			return null;
		
		DataItem item = (DataItem) super.get(key);
		String rtn = null;

		// 全新項目
		if (item == null) {
			// Record ID 0 marks an item that has never been written; RecordStore IDs start at 1.
			super.put(key, new DataItem((String) value, 0, DataItem.NEW));
		}
		else { // 已存在的項目, 或尚未被sync()寫入的新東西
			// Returns the previous string even when the item was marked DELETED.
			rtn = item.data;

			// 值沒變時, 避免寫入recStore
			if (!value.equals(item.data)) {
				item.data = (String) value;
				switch (item.status) {
				case DataItem.UNCHANGED:
					item.status = DataItem.MODIFIED; // 標示更新
					break;

				case DataItem.DELETED:
					// For example, remove() and then put() with a new value on a stored record (ID
					// 5) gives MODIFIED, so sync() overwrites record 5; an item never written (ID
					// 0) goes back to NEW.
					item.status = (item.recId > 0) ? DataItem.MODIFIED : DataItem.NEW;
					break;
				// NEW and MODIFIED items keep their status; sync() writes the latest data.
				case DataItem.MODIFIED:
				case DataItem.NEW:
				}
				super.put(key, item);
			}
			else {
				// value相同, 若是item的status有變, 要改回來 for remove() + put()
				if (item.status == DataItem.DELETED)
					item.status = (item.recId > 0) ? DataItem.MODIFIED : DataItem.NEW;
			}
		}
		return rtn;
	}

	/**
	 * <pre>
	 * 項目在容器裡被標示DELETED, 下次做sync()才真正做刪除
	 * </pre>
	 */
	public synchronized Object remove(Object key) {
		// The entry stays in the table marked DELETED, so put() can revive it and sync() can
		// delete its record.
		DataItem item = (DataItem) super.get(key);
		if (item == null || item.status == DataItem.DELETED)
			return null;
		item.status = DataItem.DELETED;
		return item.data;
	}

	/**
	 * <pre>
	 * refresh the hash table from the RecordStore
	 * 1.將hash table clear掉
	 * 2.從recordStore中讀取出來
	 * </pre>
	 */
	public synchronized void readRecords(RecordFilter filter, RecordComparator comparator , boolean keepUpdated) throws RecordStoreException{
		// Drops every unsynced change in memory; the store becomes the new base.
		super.clear(); // 一切reset, 從rs成為新的基礎
		RecordEnumeration remu = rs.enumerateRecords(filter, comparator, keepUpdated);

		StringBuffer sb = new StringBuffer();
		while(remu.hasNextElement()) {
			int recId = remu.nextRecordId();
			
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			try {
				byte[] rec = rs.getRecord(recId);
				bais = new ByteArrayInputStream(rec);
				dis = new DataInputStream(bais);
				String key = dis.readUTF();
				String val = dis.readUTF();
				// Loaded items are UNCHANGED, so a sync() right after loading writes nothing.
				if (key != null && val != null)
					super.put(key, new DataItem(val, recId, DataItem.UNCHANGED));
			}
			catch (InvalidRecordIDException e) {
				; // 已經存在的ID，只要裝入，不會有這個問題
			}
			catch (RecordStoreException e) {
				// Store errors are collected and thrown in the finally block, after the streams
				// are closed.
				sb.append(e.getMessage());
			}
			catch (IOException e) {
				; // bais, dis必須被close
			}
			finally {
				try {
					if (dis != null)
						dis.close();
					if (bais != null)
						bais.close();
				}
				catch (IOException e) {
					; // bais, dis必須被close
				}
				// The first record that fails ends the load: the enumeration is destroyed and the
				// error is thrown, leaving only the records read before it.
				if (sb.length() > 0) {
					remu.destroy();
					throw new RecordStoreException(sb.toString());
				}
			}
		}
		remu.destroy();
	}
	
	/**
	 * <pre>
	 * sync the hash table to underlying recordStore
	 * 被標記成DELETED的項目也會在這時被移除
	 * </pre>
	 */
	public synchronized void sync() throws RecordStoreException {
		// Items are handled one key at a time, so a failure partway leaves earlier keys written
		// and later ones pending.
		StringBuffer sb = new StringBuffer();
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {

			String key = (String) keys.nextElement();
			DataItem item = (DataItem) super.get(key);
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			try {
				if (item.status == DataItem.DELETED) {
					// An item with ID 0 was never written, so it is only dropped from memory.
					if (item.recId > 0)
						rs.deleteRecord(item.recId);
					super.remove(key);
				}
				else if (item.status != DataItem.UNCHANGED) {
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					dos.writeUTF(key);
					dos.writeUTF(item.data);
					dos.flush();
					byte[] rec = baos.toByteArray();
					// The ID returned by addRecord is kept, so later changes to this item
					// overwrite the same record.
					if (item.status == DataItem.NEW)
						item.recId = rs.addRecord(rec, 0, rec.length);
					else if (item.status == DataItem.MODIFIED)
						rs.setRecord(item.recId, rec, 0, rec.length);
					// Marked UNCHANGED only after the write succeeds; a store error leaves the old
					// status.
					item.status = DataItem.UNCHANGED;
				}
			}
			catch (IOException e) {
				; // baos, dos必須被close
			}
			catch (RecordStoreException e) {
				// The message gives the key, value, status and record ID of the item that failed
				// to save.
				sb.append("Error in saving key: ").append(key);
				sb.append(", val: ").append(item.data);
				sb.append(", status: ").append(item.status);
				sb.append(", rid: ").append(item.recId);
				sb.append(": ").append(e.getMessage());
			}
			finally {
				try {
					if (dos != null)
						dos.close();
					if (baos != null)
						baos.close();
				}
				catch (IOException e) {
					; // baos, dos必須被close
				}
				// Throws at the first key that fails, after closing that key's streams.
				if (sb.length() > 0)
					throw new RecordStoreException(sb.toString());
			}
		}
	}

	public synchronized void dump() {
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {

			String key = (String) keys.nextElement();
			DataItem item = (DataItem) super.get(key);
		}
	}

	/**
	 * <pre>
	 * Definition of storage items
	 * </pre>
	 */
	class DataItem {
		/**
		 * Status codes for pending work: none, overwrite, add or delete at the next sync().
		 */
		static final short UNCHANGED = 0;
		static final short MODIFIED = 1;
		static final short NEW = 2;
		static final short DELETED = 3;

		String data;
		/**
		 * 0 until the item is first added to the store.
		 */
		int recId;
		int status;

		DataItem(String d, int r, int s) {
			data = d;
			recId = r;
			status = s;
		}

		/**
		 * Equality looks only at the stored string, not at the record ID or status.
		 */
		public boolean equals(Object item) {
			DataItem _item = (DataItem) item;
			return data.equals(_item.data);
		}
	}
}
