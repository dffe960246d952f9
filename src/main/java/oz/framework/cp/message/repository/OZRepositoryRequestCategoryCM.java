/*
 * Holds the fields of a category request and converts them to and from the wire format. read takes
 * the environment, then an int type code, then type-specific fields; write sends the class name
 * first, then the same environment, type and fields, so each case in write must stay in step with
 * its case in read. Each field read is also appended to serviceParameter as name;value text.
 * Integer IDs default to -1 and keep that value for types that do not carry them.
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
 * OZRepositoryRequestCategory extends this class with fetchMessage; the logger name and the class
 * name set in the constructor both name that subclass.
 */
public class OZRepositoryRequestCategoryCM extends OZCPRequestAbstract implements
		OZRepositoryConst {

	/**
	 * 親カテゴリID
	 */
	protected int upperCategoryId = -1;

	/**
	 * ログクラス
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER
			.getLogVer()
			+ ".OZRepositoryRequestCategory");

	/**
	 * カテゴリ名
	 */
	protected String categoryName;

	/**
	 * カテゴリパス
	 */
	protected String categoryPath;
	
	/**
	 * コンストラクタ
	 */
	public OZRepositoryRequestCategoryCM() {
		// The class name stored here is the first value write sends.
		super();
		// クラス名のセット
		super.setClassName("oz.framework.cp.message.repository.OZRepositoryRequestCategory");
	}

	/**
	 * @return カテゴリ名
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param val カテゴリ名(セット値)
	 */
	public void setCategoryName(String val) {
		this.categoryName = val;
	}
	
	/**
	 * @return カテゴリパス
	 */
	public String getCategoryPath() {
		return categoryPath;
	}

	/**
	 * @param val カテゴリパス(セット値)
	 */
	public void setCategoryPath(String val) {
		this.categoryPath = val;
	}

	/**
	 * Returns the upperCategoryId.
	 * 
	 * @return int
	 */
	public int getUpperCategoryId() {
		// Stays -1 unless the type carries a parent ID, which only 128, 200 and 130 do.
		return upperCategoryId;
	}

	/**
	 * Sets the upperCategoryId.
	 * 
	 * @param upperCategoryId
	 *            The upperCategoryId to set
	 */
	public void setUpperCategoryId(int upperCategoryId) {
		this.upperCategoryId = upperCategoryId;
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
		// Filled by read only for 129, 157, 130, 175, 307 and 308.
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
	 * ユーザID
	 */
	protected int userId = -1;


	/**
	 * @return ユーザID
	 */
	public int getUserId() {
		// Filled only for 307 and 308.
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
			super.env.read(in);
			// 機能種別の取得
			super.setType(in.readInt());
			// タイプ別解析
			switch (super.type) {
			// Type 128 has no statements of its own and falls through to 200, so both read a name
			// followed by a parent ID; an unknown type reads nothing further and leaves every
			// field at its default.
			case 128:
				// nop
			case 200:
				// カテゴリ名
				setCategoryName(in.readString());
				// 親カテゴリＩＤ
				setUpperCategoryId(in.readInt());
				// With name "X" and parent 5, this appends "category name;X,upper category id;5".
				super.serviceParameter.append("category name;");
				super.serviceParameter.append(categoryName);
				super.serviceParameter.append(",upper category id;");
				super.serviceParameter.append(upperCategoryId);
				break;
			case 129:
				// カテゴリＩＤ
				setCategoryId(in.readInt());
				super.serviceParameter.append("category id;");
				super.serviceParameter.append(categoryId);
				break;
			case 157:
				// カテゴリＩＤ
				setCategoryId(in.readInt());
				setCategoryName(in.readString());
				super.serviceParameter.append("category id;");
				super.serviceParameter.append(categoryId);
				super.serviceParameter.append(",category name;");
				super.serviceParameter.append(categoryName);
				break;
			case 130:
				// カテゴリＩＤ
				setCategoryId(in.readInt());
				// 親カテゴリＩＤ
				setUpperCategoryId(in.readInt());
				super.serviceParameter.append("category id;");
				super.serviceParameter.append(categoryId);
				super.serviceParameter.append(",upper category id;");
				super.serviceParameter.append(upperCategoryId);
				break;
			case 175:
				// カテゴリＩＤ
				setCategoryId(in.readInt());
				super.serviceParameter.append("category id;");
				super.serviceParameter.append(categoryId);
				break;
			case 179:
				// Types 179 and 185 carry the same single path string.
				setCategoryPath(in.readString());
				super.serviceParameter.append("category path;");
				super.serviceParameter.append(categoryPath);
				break;
			case 185:
				setCategoryPath(in.readString());
				super.serviceParameter.append("category path;");
				super.serviceParameter.append(categoryPath);
				break;
			// 307 and 308 share one layout: category ID, then user ID.
			case 307:
			case 308:
			{
					// カテゴリＩＤ
				setCategoryId(in.readInt());
					// ユーザＩＤ
					setUserId(in.readInt());
				super.serviceParameter.append("category id;");
				super.serviceParameter.append(categoryId);
				super.serviceParameter.append(",user id;");
				super.serviceParameter.append(userId);
					break;
			}
			}

		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			// The error is logged and rethrown unchanged, so the caller still gets the original
			// exception.
			throw e;
		}
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			// read starts at the environment, so this leading class name is not consumed by read
			// itself.
			out.writeString(super.getClassName());
			// 環境設定
			env.write(out);
			// 機能種別の出力
			out.writeInt(super.getType());
			// タイプ別解析
			switch (super.type) {
			// Same fall-through as in read: 128 writes a name and parent ID exactly like 200.
			case 128:
				// nop
			case 200:
				// カテゴリ名
				out.writeString(getCategoryName());
				// 親カテゴリＩＤ
				out.writeInt(getUpperCategoryId());
				break;
			case 129:
				// カテゴリＩＤ
				out.writeInt(getCategoryId());
				break;
			case 157:
				// カテゴリＩＤ
				out.writeInt(getCategoryId());
				out.writeString(getCategoryName());
				break;
			case 130:
				// カテゴリＩＤ
				out.writeInt(getCategoryId());
				// 親カテゴリＩＤ
				out.writeInt(getUpperCategoryId());
				break;
			case 175:
				// カテゴリＩＤ
				out.writeInt(getCategoryId());
				break;
			case 179:
				out.writeString(getCategoryPath());
				break;
			case 185:
				out.writeString(getCategoryPath());
				break;
			case 307:
			case 308:
				// カテゴリＩＤ
				out.writeInt(getCategoryId());
				// ユーザＩＤ
				out.writeInt(getUserId());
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
