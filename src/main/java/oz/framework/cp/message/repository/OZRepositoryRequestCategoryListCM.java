/*
 * Holds the fields of a category list request and converts them to and from the wire format. read
 * takes the environment, an int type code, then the fields for that type; write sends the class
 * name, environment and type, then the same fields in the same order, so each pair of cases must
 * stay in step. Fields read are appended to serviceParameter as name;value text. IDs default to -1
 * and permission to 0 when the type does not carry them.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZRepositoryRequestCategoryList extends this class and supplies fetchMessage; the class name set
 * in the constructor names that subclass.
 */
public class OZRepositoryRequestCategoryListCM extends OZCPRequestAbstract implements
		OZRepositoryConst {

	/**
	 * ログクラス
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryRequestCategoryList");
	
	/**
	 * ユーザ名
	 */
	protected String userName;

	/**
	 * コンストラクタ
	 */
	public OZRepositoryRequestCategoryListCM() {
		super();
		// クラス名のセット
		super.setClassName("oz.framework.cp.message.repository.OZRepositoryRequestCategoryList");
	}

	/**
	 * @return ユーザ名
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName The userName to set.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * ユーザID
	 */
	protected int userId = -1;

	/**
	 * パーミッション
	 */
	protected byte permission;

	/**
	 * 
	 * @return パーミッション
	 */
	public byte getPermission() {
		// Carried as one byte by 152, 153, 192 and 194 only.
		return permission;
	}

	/**
	 * 
	 * @param permission セットする permission。
	 */
	public void setPermission(byte permission) {
		this.permission = permission;
	}

	/**
	 * カテゴリーＩＤ
	 */
	protected int categoryId = -1;

	/**
	 * Returns the categoryId.
	 * 
	 * @return int
	 */
	public int getCategoryId() {
		// Carried by every handled type except 195.
		return categoryId;
	}

	/**
	 * Sets the categoryId.
	 * 
	 * @param categoryId
	 *            The categoryId to set
	 */
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * グループID
	 */
	protected int groupId = -1;

	/**
	 * Returns the groupId.
	 * 
	 * @return int
	 */
	public int getGroupId() {
		// Only 153 and 194 carry a group ID, and their field order differs: 153 sends the group
		// before the category, 194 the category before the group.
		return groupId;
	}

	/**
	 * Sets the groupId.
	 * 
	 * @param groupId
	 *            The groupId to set.
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	/**
	 * @return ユーザID
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            The userId to set.
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	/**
	 *  メッセージ読み込み
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			// 環境情報のコピー
			env.read(in);
			// 機能種別の取得
			super.setType(in.readInt());
			// タイプ別解析
			switch (super.type) {
			case 132:
				// カテゴリＩＤ
				setCategoryId(in.readInt());
				super.serviceParameter.append("category id;");
				super.serviceParameter.append(categoryId);
				break;
			// 152 sends the user ID before the category ID, while 192 sends the category ID first.
			case 152:
				// ユーザＩＤ
				setUserId(in.readInt());
				// カテゴリＩＤ
				setCategoryId(in.readInt());
				setPermission(in.readByte());
				super.serviceParameter.append("user id;");
				super.serviceParameter.append(userId);
				super.serviceParameter.append(",permission;");
				super.serviceParameter.append(permission);
				break;
			case 153:
				// グループID
				setGroupId(in.readInt());
				// カテゴリＩＤ
				setCategoryId(in.readInt());
				setPermission(in.readByte());
				super.serviceParameter.append("group id;");
				super.serviceParameter.append(groupId);
				super.serviceParameter.append(",permission;");
				super.serviceParameter.append(permission);
				break;
			case 192:
				setCategoryId(in.readInt());
				setUserId(in.readInt());
				setPermission(in.readByte());
				super.serviceParameter.append("category id;");
				super.serviceParameter.append(categoryId);
				super.serviceParameter.append(",user id;");
				super.serviceParameter.append(userId);
				super.serviceParameter.append(",permission;");
				super.serviceParameter.append(permission);
				break;
			case 194:
				setCategoryId(in.readInt());
				setGroupId(in.readInt());
				setPermission(in.readByte());
				super.serviceParameter.append("category id;");
				super.serviceParameter.append(categoryId);
				super.serviceParameter.append(",group id;");
				super.serviceParameter.append(groupId);
				super.serviceParameter.append(",permission;");
				super.serviceParameter.append(permission);
				break;
			// Type 195 carries only a user name and no IDs.
			case 195:
				setUserName(in.readString());
				super.serviceParameter.append("user name;");
				super.serviceParameter.append(userName);
				break;
			case 171:
				setCategoryId(in.readInt());
				super.serviceParameter.append("category id;");
				super.serviceParameter.append(categoryId);
				break;
			}

		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			// Logged, then rethrown unchanged to the caller.
			throw e;
		}
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			// The class name leads, ahead of the environment where read begins.
			out.writeString(super.getClassName());
			// 環境設定
			env.write(out);
			// 機能種別の出力
			out.writeInt(super.getType());
			// タイプ別解析
			switch (super.type) {
			case 132:
				// カテゴリＩＤ
				out.writeInt(getCategoryId());
				break;
			case 152:
				// ユーザＩＤ
				out.writeInt(getUserId());
				// カテゴリＩＤ
				out.writeInt(getCategoryId());
				out.writeByte(getPermission());
				break;
			case 153:
				// グループID
				out.writeInt(getGroupId());
				// カテゴリＩＤ
				out.writeInt(getCategoryId());
				out.writeByte(getPermission());
				break;
			case 192:
				out.writeInt(getCategoryId());
				out.writeInt(getUserId());
				out.writeByte(getPermission());
				break;
			case 194:
				out.writeInt(getCategoryId());
				out.writeInt(getGroupId());
				out.writeByte(getPermission());
				break;
			case 195:
				out.writeString(getUserName());
				break;
			case 171:
				// カテゴリＩＤ
				out.writeInt(getCategoryId());
				break;
			}
			// Flushed once, after the type-specific fields.
			out.flush();

		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
