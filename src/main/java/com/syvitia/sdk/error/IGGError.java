package com.syvitia.sdk.error;

/**
 * Result object handed to listeners. A NONE error stands for success, so callers check
 * isOccurred() instead of comparing to null.
 */
public class IGGError {
	
	protected Type type;
	protected Exception original;
	
	/**
	 * Public and mutable. Only errorWithDescription sets it; every other factory leaves it null.
	 */
	public String addtionalDescription;
	public Object userData;
	

	public IGGError(Type type, Exception original) {
		this.type = type;
		this.original = original;
	}
	

	public Exception getOriginal() {
		return original;
	}

	public Type getType() {
		return type;
	}
	
	/**
	 * isNone and isOccurred are exact opposites. A null type counts as occurred.
	 */
	public boolean isNone(){
		return type == Type.NONE;
	}
	
	public boolean isOccurred(){
		return type != Type.NONE;
	}
	
	
	public static enum Type{
		NONE,					// 無異常
	    SYSTEM, 				// 系統與網絡問題
	    REMOTE, 				// 請求服務器返回錯誤訊息
	    BUSINESS 				// 業務邏輯錯誤
	}
	
	/**
	 * Returns a new instance on each call, so changing its public fields never affects other
	 * results.
	 */
	public static IGGError NoneError(){
		return new IGGError(Type.NONE, null);
	}
	

	public static IGGError businessError( Exception original ) {
		return new IGGError( Type.BUSINESS, original);
	}
	
	/**
	 * 商業錯誤
	 * @param original
	 *            原始錯誤
	 * @param description
	 *            錯誤描述
	 * @see IGGError#errorWithDescription(Type, Exception, String, Object)
	 */
	public static IGGError businessError( Exception original, String description ) {
		return errorWithDescription(Type.BUSINESS, original, description, null);
	}
	

	/**
	 * 商業錯誤
	 * @param original
	 *            原始錯誤
	 * @param description
	 *            錯誤描述
	 * @param userData
	 *            用戶自定義數據
	 * @see IGGError#errorWithDescription(Type, Exception, String, Object)
	 */
	public static IGGError businessError( Exception original, String description, Object userData ) {
		return errorWithDescription(Type.BUSINESS, original, description, userData);
	}
	

	/**
	 * Shared builder for every described error. description and userData are stored as given, null
	 * included.
	 */
	public static IGGError errorWithDescription(Type type, Exception original, String description, Object userData ) {
		IGGError e = new IGGError(type, original);
		e.addtionalDescription = description;
		e.userData = userData;
		return e;
	}
	
	public static IGGError errorWithDescription( Type type, String description ) {
		return errorWithDescription(type, null, description, null);
	}

	/**
	 * 遠程服務器錯誤
	 * @param original
	 *            原始錯誤
	 */
	public static IGGError remoteError( Exception original ) {
		return new IGGError(Type.REMOTE, original);
	}

	/**
	 * 遠程服務器錯誤
	 * @param original
	 *            原始錯誤
	 * @param description
	 *            錯誤描述
	 */
	public static IGGError remoteError( Exception original, String description ) {
		return errorWithDescription(Type.REMOTE, original, description, null);
	}

	/**
	 * 遠程服務器錯誤
	 * @param original
	 *            原始錯誤
	 * @param description
	 *            錯誤描述
	 * @param userData
	 *            用戶自定義數據
	 */
	public static IGGError remoteError( Exception original, String description, Object userData ) {
		return errorWithDescription(Type.REMOTE, original, description, userData);
	}

	/**
	 * 系統錯誤
	 * @param original
	 *            原始錯誤
	 */
	public static IGGError systemError( Exception original) {
		return new IGGError(Type.SYSTEM, original);
	}

	/**
	 * 系統錯誤
	 * @param original
	 *            原始錯誤
	 * @param description
	 *            錯誤描述
	 */
	public static IGGError systemError( Exception original, String description ) {
		return errorWithDescription(Type.SYSTEM, original, description, null);
	}

	/**
	 * 系統錯誤
	 * @param original
	 *            原始錯誤
	 * @param description
	 *            錯誤描述
	 * @param userData
	 *            用戶自定義數據
	 */
	public static IGGError systemError( Exception original, String description, Object userData  ) {
		return errorWithDescription(Type.SYSTEM, original, description, userData);
	}
}
