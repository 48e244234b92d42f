/*
 * Maps the license mode type to a product-line code.
 */
package kd.bos.openapi.base.util;

import kd.bos.servicehelper.license.LicenseServiceHelper;

public class ProductLineUtil {

	public static String getProductLine(){
		// Mode 3, an unknown mode or null gives XING_HAN; modes 2 and 4 give XING_KONG.
		Integer modeType = LicenseServiceHelper.getModeType();
		String productLine = ProductLineEnum.XING_HAN.getCode();
		if (modeType != null) {
			switch (modeType) {
				case 3:
						productLine = ProductLineEnum.XING_HAN.getCode();
						break;
				case 2:
				case 4:
					productLine = ProductLineEnum.XING_KONG.getCode();
					break;
				default:
					break;
			}
		}
		return productLine;
	}

	/**
	 * 是否为星空产品线
	 */
	public static boolean isXingKongProductLine(){
		// Compared by code.
		return ProductLineEnum.XING_KONG.getCode().equals(getProductLine());
	}

}
