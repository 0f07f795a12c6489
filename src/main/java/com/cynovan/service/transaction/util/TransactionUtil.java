/*
 * Small helpers for transaction code: raiseError always throws a WPCustomerException carrying the
 * message, and sendMail sends a message from a fixed sender name and address through SendEMail,
 * logging any exception and then returning false.
 */
package com.cynovan.service.transaction.util;

import com.cynovan.service.mail.SendEMail;
import com.cynovan.util.exception.WPCustomerException;

import org.apache.log4j.Category;

public class TransactionUtil {
	protected static final Category m_logCAT = Category
			.getInstance(TransactionUtil.class.getName() + ".GENERAL");

	public static void raiseError(String message) throws Exception {
		throw new WPCustomerException(message);
	}

	public static boolean sendMail(String email, String MsgText, String detail) {
		boolean res = false;
		try {
			SendEMail smtp = new SendEMail();
			String accountName = "CynoVan Transaction Engine";
			res = smtp.send(accountName, "support@mailer.example", email,
					MsgText, detail);
		} catch (Exception ex) {
			ex.printStackTrace();
			m_logCAT.error("Could not send email", ex);
		}
		return res;
	}

}
