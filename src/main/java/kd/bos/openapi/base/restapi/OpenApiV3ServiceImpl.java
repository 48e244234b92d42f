/*
 * V3 service facade: both methods pass their arguments unchanged to the static checks in
 * RestApiThirdAppServiceImpl, and any failure surfaces as the exception thrown there.
 */
package kd.bos.openapi.base.restapi;

import kd.bos.openapi.common.spi.OpenApiV3Service;
import kd.bos.openapi.common.spi.ThirdAppV3Info;

public class OpenApiV3ServiceImpl implements OpenApiV3Service {
	@Override
	public void checkThirdAppAuthorization(Long restApiPk){
		RestApiThirdAppServiceImpl.checkAppPermission(restApiPk);
	}
	
	@Override
	public ThirdAppV3Info getV3ThirdApp(String accountId, String thirdAppNumber, String thirdAppToken,long userId) {
		return RestApiThirdAppServiceImpl.getV3ThirdApp(accountId, thirdAppNumber, thirdAppToken,userId);
	}
}
