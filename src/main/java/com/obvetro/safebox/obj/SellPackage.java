/*
 * Describes one purchasable package parsed from a JSON text by resolve. The parsed fields are id,
 * price, month duration, coin count, product id and sequence name id, plus a derived sortId.
 * resolve fills every field first and validates afterwards, so a failed parse still leaves the
 * object holding the partly bad values.
 */
package com.obvetro.safebox.obj;

import android.text.TextUtils;

import com.obvetro.safebox.net.MSGException;

import org.json.JSONObject;

public class SellPackage {
	private Long id;
	private String seqNameId;
	private Integer payAmount = 0;
	private Integer monthDuration = 0;
	private Integer coinCount = 0;
	private String productId = null;
	private String sortId;

	public String getSeqNameId() {
		return seqNameId;
	}

	public void setSeqNameId(String seqNameId) {
		this.seqNameId = seqNameId;
	}

	public String getSortId() {
		return sortId;
	}

	public void setSortId(String sortId) {
		this.sortId = sortId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public Long getId() {
		return id;
	}

	public Integer getPayAmount() {
		return payAmount;
	}

	public Integer getCoinCount() {
		return coinCount;
	}

	public Integer getMonthDuration() {
		return monthDuration;
	}

	/**
	 * 数据解析
	 */
	public void resolve(String text) throws Exception {
		JSONObject jo = new JSONObject(text);
		// Missing id, payAmount or monthDuration fall back to -1 so the check at the end can
		// reject them; coinCount falls back to 0 and is never checked.
		id = jo.optLong("id", -1L);
		payAmount = jo.optInt("payAmount", -1);
		monthDuration = jo.optInt("monthDuration", -1);
		coinCount = jo.optInt("coinCount", 0);
		productId = jo.optString("productId");
		seqNameId = jo.optString("seqNameId");
		// sortId preference: a non-empty productId gives "renew_" plus it, else a non-empty
		// seqNameId gives "ordinary_" plus it, else "ordinary_" plus the price. For example
		// {"id":5,"payAmount":30,"monthDuration":1} yields "ordinary_30".
		if (TextUtils.isEmpty(productId)) {
			if (TextUtils.isEmpty(seqNameId)) {
				sortId = "ordinary_" + payAmount;
			} else {
				sortId = "ordinary_" + seqNameId;
			}
		} else {
			sortId = "renew_" + productId;
		}

		// Zero values pass; only negatives, including the -1 fallbacks, raise MSGException.
		if (id < 0 || payAmount < 0 || monthDuration < 0) {
			throw new MSGException("data error");
		}
	}
}
