/*
 * Checks third-party app access for REST APIs in two ways. getV3ThirdApp looks the app up by
 * account and app number, verifies its secret, enable flag, enable date range and agent users, and
 * returns the app id with its token and JWT settings; its failures use the bad-request code.
 * checkAppPermission guards a single API call using the app id in the request context and the
 * cached ACL model, and its failures use the forbidden code. Both rely on the private check
 * helpers, which throw on failure and return nothing otherwise.
 */
package kd.bos.openapi.base.restapi;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.spi.ThirdAppV3Info;
import kd.bos.openapi.common.util.CommonDateUtil;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.session.AuthMethodEnum;
import kd.bos.util.PasswordEncryptUtil;

public class RestApiThirdAppServiceImpl implements RestApiThirdAppService {
	private static final String NULL = "null";
	private static final Log log = LogFactory.getLog(RestApiThirdAppServiceImpl.class);

	@Override
	public void checkThirdAppAuthorization(Long resourcePk) {
		RestApiThirdAppServiceImpl.checkAppPermission(resourcePk);
	}

	public static ThirdAppV3Info getV3ThirdApp(String accountId, String thirdAppNumber, String thirdAppSecret,
			long userId) {
		Open3rdappsDto dto = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, thirdAppNumber);
		if (dto == null) {
			String failMessage = ResManager.loadKDString("第三方应用不存在或被禁用。", "RestApiThirdAppServiceImpl_1",
					ResSystemType.BASE.getType(), new Object[] { thirdAppNumber });
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, failMessage);
		}
		// The salt is derived from the app's fid, and the given secret is checked against the
		// stored access token with it. A wrong secret raises a KDException with its own error code
		// rather than an OpenApiException.
		if (!PasswordEncryptUtil.checkPasswordWithSalt(
				LoginUtils.getCorrectUserIDSalt(String.valueOf(dto.getFid())), thirdAppSecret, dto.getAccessToken())) {
			String failMessage = ResManager.loadKDString("第三方应用认证秘钥错误。", "RestApiThirdAppServiceImpl_2",
					ResSystemType.BASE.getType(), new Object[] { thirdAppNumber });
			throw new KDException(new ErrorCode("V3_THIRD_APP_SECRET_ERROR", failMessage));
		}
		checkEnable(ApiErrorCode.HTTP_BAD_REQUEST, dto.isEnable(), dto.getNumber());
		checkAppEnableDateRange(ApiErrorCode.HTTP_BAD_REQUEST, dto.getEnableStartDate(), dto.getEnableEndDate());
		// Only an app with agency on and a non-null agent list restricts users, and a null list
		// lets any user through. For example, with agency on and list [10, 11], userId 12 fails
		// while userId 11 passes.
		final boolean isNotAgencyUser = dto.isEnableAgency() && dto.getAgentUserIdList() != null
				&& !dto.getAgentUserIdList().contains(userId);
		checkAgencyUser(ApiErrorCode.HTTP_BAD_REQUEST, isNotAgencyUser);
		// Stays null when JWT auth is off or the sign type is neither 1 (SHA256) nor 2 (RSA).
		ThirdAppV3Info.SignStrategy jwtSignStrategy = null;
		if (dto.isJwtAuthEnable()) {
			if (1L == dto.getJwtSignType()) {
				jwtSignStrategy = ThirdAppV3Info.SignStrategy.SHA256;
			} else if (2L == dto.getJwtSignType()) {
				jwtSignStrategy = ThirdAppV3Info.SignStrategy.RSA;
			}
		}
		return new ThirdAppV3Info(dto.getFid(), dto.isEnhanceToken(), dto.isJwtAuthEnable(), jwtSignStrategy);
	}

	public static void checkAppPermission(Long resourcePk) {
		// The client IP is checked first, before the resource key is looked at.
		OpenApiDataServiceFactory.getOpenApiDataService().checkClientIP();
		// The null test comes first so the comparison with 0L never unboxes a null Long.
		if (resourcePk == null || resourcePk == 0L) {
			String failMessage = ResManager.loadKDString("该接口不存在或者被禁止访问。", "OpenApiDataServiceImpl_8",
					ResSystemType.BASE.getType());
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}
		// Calls for this one resource key skip the auth method and ACL checks below.
		if (resourcePk == 2194964958511371264L) {
			return;
		}
		final RequestContext ctx = RequestContext.get();
		// Calls authenticated by AUTH_CODE_API are let through without an app id.
		if (AuthMethodEnum.AUTH_CODE_API.equals(ctx.getAuthMethod())) {
			return;
		}
		final String thirdId = ctx.getApi3rdAppId();
		// The literal string "null" is treated the same as a missing id.
		if (thirdId == null || thirdId.isEmpty() || "null".equals(thirdId)) {
			log.info(String.format("WebApi_log open3rdappsApiCanUsed_1 return true api3rdAppId:%s", thirdId));
			final String failMessage = String.format(ResManager.loadKDString("该接口需要第三方应用授权",
					"OpenApiDataServiceImpl_1", ResSystemType.BASE.getType()));
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}
		ThirdAppAclModel appAclModel = getThirdAppAclModel(thirdId);
		// Passes when the app may use all APIs or its allowed id list holds this key. By this
		// point the model has already passed the enable, date range and agent checks.
		if (!appAclModel.isAllowAllApi() && !appAclModel.getRestful_api_auth_ids().contains(resourcePk)) {
			final String failMessage = String.format(
					ResManager.loadKDString("该第三方应用-%s没有此接口访问权限", "OpenApiDataServiceImpl_7",
							ResSystemType.BASE.getType()),
					appAclModel.getThirdAppCode());
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}
	}

	/**
	 * Runs the same checks as getV3ThirdApp, but on the cached ACL model and the current user, and
	 * with the forbidden code.
	 */
	private static ThirdAppAclModel getThirdAppAclModel(String thirdId) {
		final ThirdAppAclModel appAclModel = ApilAclManager.getRestApiThirdAppAclInfoModelFromCache(thirdId);
		checkEnable(ApiErrorCode.HTTP_FORBIDDEN, appAclModel.isAppAccess(), appAclModel.getThirdAppCode());
		checkAppEnableDateRange(ApiErrorCode.HTTP_FORBIDDEN, appAclModel.getLastEnableTime(),
				appAclModel.getLastStopTime());
		final boolean isNotAgencyUser = appAclModel.isAgencyUser()
				&& !ApilAclManager.checkAgencyUser(appAclModel, RequestContext.get().getCurrUserId());
		checkAgencyUser(ApiErrorCode.HTTP_FORBIDDEN, isNotAgencyUser);
		return appAclModel;
	}

	private static void checkAgencyUser(ApiErrorCode errorCode, final boolean isNotAgencyUser) {
		if (isNotAgencyUser) {
			throw new OpenApiException(errorCode,
					ResManager.loadKDString("用户不是第三方应用的代理用户。", "RestApiThirdAppServiceImpl_3",
							ResSystemType.BASE.getType()));
		}
	}

	private static void checkAppEnableDateRange(ApiErrorCode errorCode, Date startDate, Date endDate) {
		// Throws when CommonDateUtil.compareDateTime returns false for the pair, with both dates
		// formatted into the message.
		if (!CommonDateUtil.compareDateTime(startDate, endDate)) {
			String failMessage = String.format(
					ResManager.loadKDString("第三方应用不在启用时间范围内, enableDate: %1$s, stopDate: %2$s",
							"RestApiThirdAppServiceImpl_5", ResSystemType.BASE.getType()),
					CommonDateUtil.dateConvertString(startDate), CommonDateUtil.dateConvertString(endDate));
			throw new OpenApiException(errorCode, failMessage);
		}
	}

	private static void checkEnable(ApiErrorCode errorCode, final boolean isEnable, String thirdAppNumber) {
		if (!isEnable) {
			String failMessage = String.format(
					ResManager.loadKDString("第三方应用被禁用。", "RestApiThirdAppServiceImpl_4",
							ResSystemType.BASE.getType()),
					new Object[] { thirdAppNumber });
			throw new OpenApiException(errorCode, failMessage);
		}
	}

}
