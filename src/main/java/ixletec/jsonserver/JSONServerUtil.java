package ixletec.jsonserver;

import org.json.JSONObject;

/**
 *
 * 生成返回结果json的工具
 *
 * ***/

public class JSONServerUtil {
	/**
	 * 返回失败的Json，描述可为null
	 * @param iRetcode 返回错误码, 其中id:0为成功，非0为错误ID
	 * @param retdesc 描述，为null时不带描述
	 * @return json对象
	 * */
	public static JSONObject getFailJson(int iRetcode, String retdesc){
		// Both methods build the same object. Success or failure is decided only by the iRetcode
		// the caller passes.
		JSONObject jsonRet = new JSONObject();
		try {
			jsonRet.put("retcode", iRetcode);
			// The "retdesc" key is present only when retdesc is not null.
			if(retdesc != null) jsonRet.put("retdesc", retdesc);
		} catch (Exception e) {
		}
		
		return jsonRet;
	}
	
	/**
	 * 返回成功的Json，描述可为null
	 * @param iRetcode 返回错误码, 其中id:0为成功，非0为错误ID
	 * @param retdesc 描述，为null时不带描述
	 * @return json对象
	 * */
	public static JSONObject getSuccessJson(int iRetcode, String retdesc){
		// Identical to getFailJson. iRetcode is not forced to 0.
		JSONObject jsonRet = new JSONObject();
		
		try {
			jsonRet.put("retcode", iRetcode);
			if(retdesc != null) jsonRet.put("retdesc", retdesc);
		} catch (Exception e) {
		}
		
		return jsonRet;
	}
}
