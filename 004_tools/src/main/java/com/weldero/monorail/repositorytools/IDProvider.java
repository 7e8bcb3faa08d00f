package com.weldero.monorail.repositorytools;

import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;

/**
 * Hands out object ids of one type that the repository reserves for it: blocks of idCount ids are
 * taken through the session with the NEXT_ID_LIST call, under the type's tag (its i_type, e.g. 9 for
 * dm_document, unless a tag is given).
 */
public class IDProvider implements IIDProvider {

	private static final Logger lgr = LogManager.getLogger(IDProvider.class);

	String _docbase;
	String _user;
	String _password;
	int _blockSize;
	boolean _bAutoReplenish;
	int _tag;
	LinkedList<String> _ids = new LinkedList<String>();

	/**
	 * Reserves the first block of idCount ids at once; with bAutoReplenish a new block is reserved
	 * when the last id of a block is handed out. A tag of 0 takes the type's own tag.
	 */
	public IDProvider(String docbase, String user, String password, String type, int idCount, boolean bAutoReplenish, int tag) throws DfException {
		_docbase = docbase;
		_user = user;
		_password = password;
		_blockSize = idCount;
		_bAutoReplenish = bAutoReplenish;
		_tag = tag;
		if (_tag == 0) {
			IDfSession sess = newSession();
			try {
				IDfType typ = sess.getType(type);
				if (typ == null)
					throw new DfException("Type does not exist: " + type);
				_tag = typ.getInt("i_type");
			} finally {
				sess.disconnect();
			}
		}
		if (!replenish(_blockSize))
			throw new DfException("No ids could be reserved for type " + type + " in " + docbase);
	}

	private IDfSession newSession() throws DfException {
		IDfLoginInfo li = new DfLoginInfo();
		li.setUser(_user);
		if (_password != null)
			li.setPassword(_password);
		return new DfClient().newSession(_docbase, li);
	}

	/**
	 * null when the ids are used up (only without auto-replenish or after a failed reservation).
	 */
	public String getID() {
		String id = _ids.poll();
		if (_ids.isEmpty() && _bAutoReplenish)
			replenish(_blockSize);
		return id;
	}

	public int getIDCount() {
		return _ids.size();
	}

	/**
	 * Reserves idCount more ids: apply,c,0000000000000000,NEXT_ID_LIST,TAG,I,tag,HOW_MANY,I,idCount.
	 */
	public boolean replenish(int idCount) {
		IDfSession sess = null;
		try {
			sess = newSession();
			IDfList args = new DfList();
			IDfList types = new DfList();
			IDfList values = new DfList();
			args.appendString("TAG");
			types.appendString("I");
			values.appendString(String.valueOf(_tag));
			args.appendString("HOW_MANY");
			types.appendString("I");
			values.appendString(String.valueOf(idCount));
			IDfCollection coll = sess.apply("0000000000000000", "NEXT_ID_LIST", args, types, values);
			int count = 0;
			while (coll.next()) {
				_ids.add(coll.getString("next_id"));
				count++;
			}
			coll.close();
			return count == idCount;
		} catch (DfException e) {
			lgr.error("Could not reserve " + idCount + " ids with tag " + _tag + " in " + _docbase, e);
			return false;
		} finally {
			try {
				if (sess != null)
					sess.disconnect();
			} catch (DfException e) {
				lgr.warn("Could not close the session", e);
			}
		}
	}
}
