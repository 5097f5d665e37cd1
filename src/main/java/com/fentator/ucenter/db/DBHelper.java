/*
 * Keeps user-centre login accounts in one SQLite table, loginuser, one row per account, looked up
 * by uid, loginname or username (no column has a unique constraint). One process-wide instance
 * from getInstance serves every caller. Each synchronized public method opens the writable
 * database, runs a single query, insert, update or delete, and closes it again, so calls on this
 * instance never overlap. A login writes a full row through insertPerson or updateLoginInfobyUid;
 * later calls patch single columns such as login state, tokens, activation flags and the
 * remembered password, and readers map rows back into UserInfo, ECloundUserInfo or AccoutInfo
 * objects.
 */
package com.fentator.ucenter.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.fentator.ucenter.aidl.ECloundUserInfo;
import com.fentator.ucenter.aidl.ExternalConstParam;
import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.api.UserModifyInfo;
import com.fentator.ucenter.util.AccoutInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper opens or creates logininfo.db on the first getWritableDatabase call and runs
 * onCreate only when the file is new, so editing CREATE_TBL changes nothing for a database that
 * already exists.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	/**
	 * 数据库文件名
	 */
	private static final String DB_NAME = "logininfo.db";
	/**
	 * 数据库表名
	 */
	private static final String TABLE_NAME = "loginuser";

	/**
	 * 创建表的SQL语句
	 */
	private static final String CREATE_TBL = " create table if not exists loginuser( _id INTEGER primary key autoincrement, " +
		"uid TEXT, " +
		"loginname TEXT, " +
		"username TEXT, " +
		"nickname TEXT, " +
		"email TEXT, " +
		"phone TEXT, " +
		"accoutType TEXT, " +
		"password TEXT, " +
		"authorImage TEXT, " +
		"isRememberPassword INTEGER, " +
		"isLogin INTEGER DEFAULT 0, " +
		"permissionList TEXT, " +
		"childPermission TEXT, " +
		"gender TEXT, " +
		"birthprovince TEXT, " +
		"address TEXT, " +
		"birthday TEXT, " +
		"credits TEXT, " +
		"grouptitle TEXT, " +
		"regdate TEXT, " +
		"constellation TEXT, " +
		"etontoken TEXT, " +
		"baidutoken TEXT, " +
		"emailisactive INTEGER DEFAULT 0, " +
		"phoneisactive INTEGER DEFAULT 0, " +
		"isthird INTEGER DEFAULT 0" +
		")";
	
	private static final String CREATE_TBL1 = " create table loginuser( _id INTEGER primary key autoincrement, " +
		"uid TEXT, " +
		"username TEXT, " +
		"password TEXT, " +
		"authorImage TEXT, " +
		"isRememberPassword INTEGER DEFAULT 1, " +
		"isAutoLogin INTEGER DEFAULT 1, " +
		"loginTime TEXT, " +
		"gender TEXT, " +
		"birthprovince TEXT, " +
		"birthcity TEXT, " +
		"height TEXT, " +
		"bloodtype TEXT," +
		"education TEXT, " +
		"position TEXT, " +
		"credits TEXT, " +
		"grouptitle TEXT, " +
		"regdate TEXT, " +
		"mySendThreadsNumber TEXT, " +
		"myReplyThreadsNumber TEXT)";

	/**
	 * Shared instance, assigned both in getInstance and in the constructor.
	 */
	private static DBHelper dbHelper;
	private static final String TAG = "DBHelper";

	/**
	 * Set only by onCreate and closed only by close(); every other method works on its own local
	 * handle from getWritableDatabase and closes that handle itself.
	 */
	private SQLiteDatabase db;

	/**
	 * 获得DBHelper的实例，单例
	 */
	public static synchronized DBHelper getInstance(Context context) {
		// The check runs under the class lock, so two threads calling at once still build just one
		// helper; the context passed on the first call is the one kept, and later context
		// arguments are ignored.
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
		}
		return dbHelper;
	}

	private DBHelper(Context context) {
		// Nothing is opened here; the file is opened lazily by the first method that asks for a
		// database.
		super(context, DB_NAME, null, DATABASE_VERSION);
		dbHelper = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		try {
			Log.d(TAG, "onCreate  is   called");
			// Because the statement says "if not exists", running it against an existing loginuser
			// table leaves that table and its columns as they are.
			db.execSQL(CREATE_TBL);
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	/**
	 * Returns null when uid is null or empty (no database is opened then) or when no row matches;
	 * otherwise it fills the result from the first matching row.
	 */
	public synchronized ECloundUserInfo getECloudUserInfo(String uid){
		ECloundUserInfo info = null;
		if(!TextUtils.isEmpty(uid)){
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query(TABLE_NAME, null, "uid=?", new String[] { uid }, null, null, null);
		      cursor.moveToFirst();	
	        if (cursor != null && cursor.getCount() > 0) {
	            info = new ECloundUserInfo();
	            info.userId = cursor.getString(cursor.getColumnIndex("uid"));
	            info.userName = cursor.getString(cursor.getColumnIndex("username"));
	            info.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
	            info.baiduToken = cursor.getString(cursor.getColumnIndex("baidutoken"));
	            info.etonToken = cursor.getString(cursor.getColumnIndex("etontoken"));
	            info.userphotoPath = cursor.getString(cursor.getColumnIndex("authorImage"));
	            Log.d(TAG, "getECloudUserInfo info.userName ="+info.userName);
	            info.permissionList = cursor.getString(cursor.getColumnIndex("permissionList"));
	            info.childpermisson = cursor.getString(cursor.getColumnIndex("childPermission"));
	            // Either flag is enough: if emailisactive does not equal IS_ACTIVESTATE but
	            // phoneisactive does, active becomes IS_ACTIVESTATE; only when neither column
	            // equals it is IS_NOT_ACTIVESTATE chosen.
	            if(cursor.getInt(cursor.getColumnIndex("emailisactive")) == ExternalConstParam.IS_ACTIVESTATE 
	            		|| cursor.getInt(cursor.getColumnIndex("phoneisactive")) == ExternalConstParam.IS_ACTIVESTATE){
	            	info.active = ExternalConstParam.IS_ACTIVESTATE;
	            }else{
	            	info.active = ExternalConstParam.IS_NOT_ACTIVESTATE;
	            }
	        }
	        if(cursor != null)
	        	cursor.close();
			// The close sits inside the uid check because the database is opened only in that
			// branch.
			db.close();
		}
		return info;
	}
	
	/**
	 * Profile-only column set: it leaves out uid, password, tokens, permissions, isLogin and
	 * isRememberPassword, so updatePersonbyUid leaves those columns unchanged. A null field is
	 * still put, which writes NULL over the stored value.
	 */
	private ContentValues userInfoConvertToValues(UserInfo person){
		ContentValues values = new ContentValues();
		values.put("username", person.mUserName);
		values.put("nickname", person.mNickName);
		values.put("authorImage", person.mUserPhotoAdd);
		values.put("gender", person.mGender);
		values.put("birthprovince", person.mProvince);
		values.put("address", person.mAddress);
		values.put("constellation", person.mConstellation);
		values.put("birthday", person.mBirthday);
		values.put("credits", person.mCredits);
		values.put("grouptitle", person.mGrouptitle);
		values.put("regdate", person.mRegdate);
		values.put("email", person.mEmail);
		values.put("phone", person.mPhone);
		values.put("emailisactive", person.mIsActiveEmail);
		values.put("phoneisactive", person.mIsActiveTel);
		
		
		return values;
		
	}
	
	/**
	 * Puts uid back as well, so the update in updateModifyDatabyUid writes the same uid it matched
	 * on. Any null field here clears that column.
	 */
	private ContentValues modifyInfoConvertToValues(UserModifyInfo info){
		ContentValues values = new ContentValues();
		values.put("uid", info.mUID);
		values.put("nickname", info.mNickName);
		values.put("birthprovince", info.mProvince);
		values.put("birthday", info.mBirthday);
		values.put("address", info.mAddress);
		values.put("constellation", info.mConstellation);
		values.put("authorImage", info.mUserPhotoAdd);
		values.put("gender", info.mGender);
		
		return values;
		
	}

	/**
	 * The full row written at login, shared by insertPerson and updateLoginInfobyUid. It always
	 * sets isLogin to 1 and never touches baidutoken or isthird. Columns it omits, such as gender
	 * or birthday, stay NULL on insert and keep their old value on update.
	 */
	private ContentValues loginInfoConvertToValus(UserInfo person) {
		ContentValues values = new ContentValues();
		values.put("uid", person.mUID);
		values.put("username", person.mUserName);
		values.put("nickname", person.mNickName);
		values.put("password", person.mPassword);
		values.put("credits", person.mCredits);
		values.put("grouptitle", person.mGrouptitle);
		values.put("authorImage", person.mUserPhotoAdd);
		values.put("permissionList", person.mPermission);
		values.put("childPermission", person.mChildPermission);
		values.put("etontoken", person.mEtonToken);
		values.put("email", person.mEmail);
		values.put("phone", person.mPhone);
		values.put("emailisactive", person.mIsActiveEmail);
		values.put("phoneisactive", person.mIsActiveTel);
		values.put("accoutType", person.mAccoutType);
		values.put("isRememberPassword", person.mIsRememberPW);
		values.put("loginname", person.mUserLoginName);
		values.put("regdate", person.mRegdate);
		// No method here resets isLogin on other rows first, so several rows can hold 1 at once;
		// queryUidWithLoginState then reports only the first one the query returns.
		values.put("isLogin", 1);

		return values;
	}
	/**
	 * 添加或更新第三方用户信息
	 * @param info
	 */
	public synchronized void insertAndupdateThirdInfo(UserInfo info ){
		// A row for the uid decides the path: a count of 0 or a null cursor inserts a row with
		// isthird 1; an existing row gets a full login update and keeps whatever isthird it
		// already has. This method owns the returned cursor, so it closes it.
		Cursor cursor = getPersonByUid(info.mUID);
		if(cursor != null){
			if(cursor.getCount() == 0)
				insertPerson(info, true);//插入
			else 
				updateLoginInfobyUid(info);//更新
			cursor.close();
		}else
			insertPerson(info, true);
		
	}

	/**
	 * Returns the new _id, or -1 when SQLiteDatabase.insert reports failure or an exception is
	 * caught. Because uid is not unique, inserting a second time with the same uid adds a second
	 * row instead of replacing the first.
	 */
	public synchronized long insertPerson(UserInfo person, boolean isthird) {
		long idReturned = -1;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues values = loginInfoConvertToValus(person);
			// Without this, the column default 0 applies, and rows with 0 are the ones
			// queryUCenterAllLoginInfo lists.
			if(isthird)
				values.put("isthird", 1);
			idReturned = db.insert(TABLE_NAME, null, values);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
			
		}
		Log.d(TAG, "insertPerson  idReturned="+idReturned);
		return idReturned;
	}
	
	public synchronized void updatePhoneIsActive(String uid){
		ContentValues values = new ContentValues();
		// Setting this flag is enough for getECloudUserInfo to report the account as active,
		// whatever emailisactive holds.
		values.put("phoneisactive", ExternalConstParam.IS_ACTIVESTATE);
		SQLiteDatabase db = this.getWritableDatabase();
		Log.d("123", "updatePhoneIsActive===============uid="+uid);
		db.update(TABLE_NAME, values, "uid=?", new String[] { uid });
		db.close();
		
		
	}

	
	/**
	 * 根据UID更新登陆状态
	 * @param uid	要更新的UID
	 * @param loginstate	登陆状态
	 * @return	更新数据库的结果
	 */
	public synchronized int updateLoginSateByUid(String uid, int loginstate) {
		// Returns the number of rows changed, which is 0 when the uid is not stored. Only the
		// value 1 counts as logged in for queryUidWithLoginState and queryUserLoginState; any
		// other value reads as logged out there.
		ContentValues values = new ContentValues();
		values.put("isLogin", loginstate);
		SQLiteDatabase db = this.getWritableDatabase();
		int idUpdateByUidReturned = db.update(TABLE_NAME, values, "uid=?", new String[] { uid });
		Log.d("123", "updateLoginSateByUid===============uid="+uid+" loginstate= "+loginstate+" db="+db+" idUpdateByUidReturned="+idUpdateByUidReturned);
		db.close();
		return idUpdateByUidReturned;
	}
	
	/**
	 * 记录是否记住密码
	 */
	public synchronized int recordIsRememberPassword(String uid, int state) {
		// queryUCenterAllLoginInfo later reads this column back as mIsRememberPW. The return value
		// is the number of rows changed.
		ContentValues values = new ContentValues();
		values.put("isRememberPassword", state);
		SQLiteDatabase db = this.getWritableDatabase();
		int idUpdateByUidReturned = db.update(TABLE_NAME, values, "uid=?", new String[] { uid });
		db.close();
		return idUpdateByUidReturned;
	
	}
	
	/**
	 * 查找当前已登录的UID
	 * @return	登陆的UID
	 */
	public synchronized String queryUidWithLoginState() {
		// Result is the uid of the first row whose isLogin is 1, or null when there is none or
		// when opening the database or running the query throws.
		String uid = null;
		Cursor cursor;
		SQLiteDatabase db;
		try{
			db = this.getWritableDatabase();
			// The text argument "1" is compared against an INTEGER column; SQLite applies the
			// column's integer affinity to the argument, so it matches rows that store 1.
			cursor = db.query(TABLE_NAME, null, "isLogin=?", new String[] { String.valueOf(1) }, null, null, null);
		}catch(Exception e){
			return uid;
		}
		Log.d("123", "queryUidWithLoginState=============="+cursor+"   size="+cursor.getCount());
		cursor.moveToFirst();
		if(cursor != null && cursor.getCount() > 0){
			if(cursor != null){
				cursor.moveToFirst();
				int index = cursor.getColumnIndex("uid");
				uid = cursor.getString(index);
			}
		}
		if (cursor != null)
			cursor.close();
		db.close();
		
		Log.d("123", "queryUidWithLoginState==============uid="+uid);
		return uid;
	}
	
	/**
	 * Lists only rows whose isthird is 0, that is, rows inserted by insertPerson with isthird
	 * false. When there are none it returns null, not an empty list, so callers must check for
	 * null.
	 */
	public synchronized List<AccoutInfo> queryUCenterAllLoginInfo(){
		List<AccoutInfo> infoList = new ArrayList<AccoutInfo>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TABLE_NAME, null, "isthird=?", new String[] { "0" }, null, null, null);
		if(c != null && c.getCount() > 0){
			if(c.moveToFirst()){
				do {
					AccoutInfo info = new AccoutInfo();
					info.mAccoutType = c.getString(c.getColumnIndex("accoutType"));
					info.mPassword = c.getString(c.getColumnIndex("password"));
					info.mLoginName = c.getString(c.getColumnIndex("loginname"));
					info.mIsRememberPW = c.getInt(c.getColumnIndex("isRememberPassword"));
					Log.d(TAG, "info.mLoginName="+info.mLoginName+"  info.mIsRememberPW="+info.mIsRememberPW);
					infoList.add(info);
				} while (c.moveToNext());
			}
			if(c != null)
				c.close();
			db.close();
		}else{
			if(c != null)
				c.close();
			db.close();
			infoList = null;
		}
			
		return infoList;
	}
	
	
	/**
	 * Deletes every row with this loginname, including rows marked isthird.
	 */
	public synchronized void deleteLoginInfo(String loginname){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, "loginname=?", new String[] {loginname });
		db.close();
	}
	
	/**
	 * 查询用户是否登录
	 * @param uid
	 * @return
	 */
	public synchronized boolean queryUserLoginState(String uid) {
		// Returns true only when the first row for the uid stores isLogin exactly 1; an unknown
		// uid gives false.
		boolean isState = false;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid=?", new String[] { uid }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int index = cursor.getColumnIndex("isLogin");
			int state = cursor.getInt(index);
			if (state == 1)
				isState = true;
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return isState;
	}
	
	/**
	 * 查询百度token是否存在 
	 * @param uid
	 * @return
	 */
	public synchronized boolean checkBaiduTokenIsExist(String uid) {
		// Only SQL NULL counts as missing: a stored empty string counts as a token that exists. In
		// this class baidutoken is written only by updateBaiduTokenbyUid.
		boolean isExist = false;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid=?", new String[] { uid }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int index = cursor.getColumnIndex("baidutoken");
			Log.d(TAG, "checkBaiduTokenIsExist   hasToken="+(cursor.getString(index) != null));
			if (cursor.getString(index) != null)
				isExist = true;
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return isExist;
	}
	
	/**
	 * 更新百度token
	 * @param uid	
	 * @param baiduToken	要更新的百度token
	 * @return
	 */
	public synchronized int updateBaiduTokenbyUid(String uid, String baiduToken) {
		Log.d("123", "updateBaiduTokenbyUid  uid=" + uid);
		// Passing a null token stores NULL, after which checkBaiduTokenIsExist returns false for
		// this uid.
		ContentValues values = new ContentValues();
		values.put("baidutoken", baiduToken);
		SQLiteDatabase db = this.getWritableDatabase();
		int idUpdateByUidReturned = db.update(TABLE_NAME, values, "uid=?", new String[] { uid });
		db.close();
		return idUpdateByUidReturned;

	}

	/**
	 * 更新token
	 * @param uid
	 * @param etonToken	服务器新发的token
	 * @return
	 */
	public synchronized int updateEtonTokenByUid(String uid, String etonToken) {
		// etontoken is also overwritten by every login write through loginInfoConvertToValus. The
		// return value is the number of rows changed.
		ContentValues values = new ContentValues();
		values.put("etontoken", etonToken);
		SQLiteDatabase db = this.getWritableDatabase();
		int idUpdateByUidReturned = db.update(TABLE_NAME, values, "uid=?", new String[] { uid });
		db.close();
		return idUpdateByUidReturned;
	}

	/**
	 * 刷新用户信息到数据库
	 * @param info	要更新的用户信息
	 * @return	更新数据库的结果
	 */
	public synchronized int updateRefreshUserInfoByUid(UserInfo info) {
		// Refreshes the server-side fields only: uid, password, tokens, isLogin and
		// isRememberPassword are not touched, and any null field writes NULL into its column.
		ContentValues values = new ContentValues();
		values.put("nickname", info.mNickName);
		values.put("credits", info.mCredits);
		values.put("grouptitle", info.mGrouptitle);
		values.put("permissionList", info.mPermission);
		values.put("childPermission", info.mChildPermission);
		values.put("email", info.mEmail);
		values.put("phone", info.mPhone);
		values.put("emailisactive", info.mIsActiveEmail);
		values.put("phoneisactive", info.mIsActiveTel);
		values.put("authorImage", info.mUserPhotoAdd);
		SQLiteDatabase db = this.getWritableDatabase();
		int idUpdateByUidReturned = db.update(TABLE_NAME, values, "uid=?", new String[] { info.mUID });
		db.close();
		return idUpdateByUidReturned;

	}

	/**
	 * Update only: if no row has the uid it returns 0 and inserts nothing, which is why
	 * insertAndupdateThirdInfo checks for the row first and calls insertPerson when it is missing.
	 */
	public synchronized int updateLoginInfobyUid(UserInfo person) {
		Log.d(TAG, "updateLoginInfobyUid==========================>");
		ContentValues values = loginInfoConvertToValus(person); 
		SQLiteDatabase db = this.getWritableDatabase();
		int idUpdateByUidReturned = db.update(TABLE_NAME, values, "uid=?", new String[] { person.mUID });
		db.close();
		return idUpdateByUidReturned;

	}
	/**
	 * Applies the profile-only values from userInfoConvertToValues to rows with person.mUID and
	 * returns the number of rows changed.
	 */
	public synchronized int updatePersonbyUid(UserInfo person) {
		ContentValues values = userInfoConvertToValues(person);
		SQLiteDatabase db = this.getWritableDatabase();
		int idUpdateByUidReturned = db.update(TABLE_NAME, values, "uid=?", new String[] { person.mUID });
		db.close();
		return idUpdateByUidReturned;

	}
	/**
	 * Applies the editable profile fields to rows whose uid equals info.mUID and returns the
	 * number of rows changed.
	 */
	public synchronized int updateModifyDatabyUid(UserModifyInfo info) {
		ContentValues values = modifyInfoConvertToValues(info);
		SQLiteDatabase db = this.getWritableDatabase();
		int idUpdateByUidReturned = db.update(TABLE_NAME, values, "uid=?", new String[] { info.mUID });
		db.close();
		return idUpdateByUidReturned;

	}

	/**
	 * 从数据库中获取用户信息
	 * @param uid	要查询的UID
	 * @return	查询结果
	 */
	public synchronized UserInfo getUserInfoFromDB(String uid) {

		// Returns null when no row matches; otherwise it maps the first row. Password, email,
		// phone and loginname are not copied into the result.
		UserInfo info = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid=?", new String[] { uid }, null, null, null);
		Log.d("123", "getUserInfoFromDB  info.uid==============>"+uid);
		if (cursor != null && cursor.moveToFirst()) {
			info = new UserInfo();
			info.mNickName = cursor.getString(cursor.getColumnIndex("nickname"));
			info.mUserName = cursor.getString(cursor.getColumnIndex("username"));
			info.mUserPhotoAdd = cursor.getString(cursor.getColumnIndex("authorImage"));
			info.mPermission = cursor.getString(cursor.getColumnIndex("permissionList"));
			info.mChildPermission = cursor.getString(cursor.getColumnIndex("childPermission"));
			info.mCredits = cursor.getString(cursor.getColumnIndex("credits"));
			info.mGrouptitle = cursor.getString(cursor.getColumnIndex("grouptitle"));
			info.mEtonToken = cursor.getString(cursor.getColumnIndex("etontoken"));
			info.mBaiduToken = cursor.getString(cursor.getColumnIndex("baidutoken"));
			info.mUID = cursor.getString(cursor.getColumnIndex("uid"));
			info.mIsThird = cursor.getInt(cursor.getColumnIndex("isthird"));
			info.mRegdate = cursor.getString(cursor.getColumnIndex("regdate"));
			info.mIsActiveEmail = cursor.getInt(cursor.getColumnIndex("emailisactive"));
			info.mIsActiveTel = cursor.getInt(cursor.getColumnIndex("phoneisactive"));
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return info;
	}

	public synchronized int updatePersonByName(UserInfo person) {
		return 0;
	}

	public synchronized Cursor queryAllPerson() {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		db.close();
		return c;
	}

	/**
	 * Sets password to an empty string on every row with this loginname. The rows stay in place,
	 * so queryUCenterAllLoginInfo still lists them, now with an empty password. It returns the
	 * number of rows changed, or -1 only when the query gave no cursor.
	 */
	public synchronized int queryUserInfoAndClearPW(String name) {
		int idUpdateByUidReturned = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "loginname=?", new String[] { name }, null,
				null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			ContentValues values = new ContentValues();
			values.put("password", "");
			idUpdateByUidReturned = db.update(TABLE_NAME, values, "loginname=?", new String[] { name });
			cursor.close();
		}
		db.close();
		return idUpdateByUidReturned;
	}

	/**
	 * Hands back a cursor moved to the first matching row; the caller owns it and must close it,
	 * as insertAndupdateThirdInfo does.
	 */
	public synchronized Cursor getPersonByUid(String uid) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid=?", new String[] { uid }, null, null, null);
		Log.d(TAG, "getPersonByUid   cursor=" + cursor+"  uid="+uid);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		db.close();
		
		Log.d(TAG, "getPersonByUid   cursor=" + cursor+"  uid="+uid);
		return cursor;
	}
	
	public synchronized UserInfo getPersonByUidWW(String uid) {
		UserInfo person = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			cursor = db.query(TABLE_NAME, null, "uid=?", new String[] { uid }, null, null, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		if (cursor == null)
			person = null;
		return person;
	}

	public synchronized UserInfo getPersonByUsername(String username) {
		UserInfo person = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			cursor = db.query(TABLE_NAME, null, "username=?", new String[] { username }, null, null, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		if (cursor == null)
			person = null;
		return person;
	}
	
	public synchronized UserInfo getPersonByLocalId(int id) {
		UserInfo person = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			cursor = db.query(TABLE_NAME, null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		if (cursor == null)
			person = null;
		return person;
	}

	/**
	 * Returns how many rows had this uid and were deleted.
	 */
	public synchronized int deletePersonByUid(String uid) {
		SQLiteDatabase db = this.getWritableDatabase();
		int idReturned = db.delete(TABLE_NAME, "uid=?", new String[] { uid });
		db.close();
		return idReturned;
	}
	
	/**
	 * Matches on the username column, not on loginname as deleteLoginInfo does.
	 */
	public synchronized int deletePersonByUsername(String username) {
		SQLiteDatabase db = this.getWritableDatabase();
		int idReturned = db.delete(TABLE_NAME, "username=?", new String[] { username });
		db.close();
		return idReturned;
	}

	/**
	 * Has no body, so raising DATABASE_VERSION would leave an existing loginuser table with its
	 * old columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized void close() {
		if(db != null)
			db.close();
	}
}
