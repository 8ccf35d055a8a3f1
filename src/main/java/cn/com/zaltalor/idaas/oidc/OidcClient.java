/*
 * Wraps the Nimbus OAuth2/OIDC SDK to run an authorization-code sign-in against one identity
 * provider. The constructor validates its arguments, fetches the provider's discovery metadata and
 * signing keys over the network, and builds an RS256 ID token validator bound to the issuer and
 * client ID. A caller builds the authorization URL, exchanges the returned code for tokens, and
 * can then validate the ID token or fetch user info with the access token. Token and user-info
 * error responses become OAuth2Exception. Successful SDK results are serialized to JSON and mapped
 * by JsonUtils into the project's own POJOs, so callers receive no SDK types.
 */
package cn.com.zaltalor.idaas.oidc;

import cn.com.zaltalor.idaas.oidc.exception.OAuth2Exception;
import cn.com.zaltalor.idaas.oidc.pojo.IdTokenClaim;
import cn.com.zaltalor.idaas.oidc.pojo.OidcTokenResponse;
import cn.com.zaltalor.idaas.oidc.pojo.OidcUserInfo;
import cn.com.zaltalor.idaas.oidc.utils.Asserts;
import cn.com.zaltalor.idaas.oidc.utils.JsonUtils;
import cn.com.zaltalor.idaas.oidc.utils.StringUtils;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

import net.minidev.json.JSONObject;

import java.net.URI;

/**
 * 基于 OAuth2 和 OpenID Connect（OIDC）协议的客户端，用于集成单点登录（SSO）。
 * <p>
 * 使用步骤：
 * 1、使用当前类提供的api，生成授权地址，将用户引导至认证中心
 * 2、获取code后，使用提供的token接口获取token
 * 3、如需校验ID令牌，可使用提供的api验证ID令牌
 * 4、如需获取当前用户信息，可使用提供的api根据token获取用户信息
 *
 * </p>
 */
public class OidcClient {

    /**
     * 定义 OAuth 2.0 认证流程中使用的 scope 范围。
     * 此字段设置为默认值，包括 openid, profile, user_bz, role, 和 permission，
     * 这些 scope 定义了用户授权的访问权限。
     */
    private static final Scope DEFAULT_SCOPE = //默认的获取授权时的范围，获取哪些信息
            new Scope("openid", "profile", "user_bz", "role", "permission");

    /**
     * 定义了 OAuth 2.0 的响应类型，这里使用的是授权码模式（code）。
     * 在这种模式下，授权服务器会向客户端返回一个授权码（code），
     * 之后客户端可以使用这个授权码来获取访问令牌（access token）。
     */
    private static final ResponseType DEFAULT_RESPONSE_TYPE = new ResponseType("code");

    /**
     * 身份提供者（IdP）的元数据。
     * 包含关于IdP的关键信息，例如授权端点、令牌端点等。
     * 这些信息是进行身份验证和授权请求所必需的。
     * <p>
     * 在构造时通过发行者地址动态获取。
     */
    private final OIDCProviderMetadata oidcProviderMetadata;

    /**
     * 客户端ID：在OAuth2/OIDC协议中表示应用程序的唯一标识符。
     */
    private final ClientID clientId;

    /**
     * 客户端Secret：与clientId一起使用，提供额外的安全性。
     */
    private final Secret clientSecret;

    /**
     * 重定向URI：认证完成后，浏览器会被重定向到这个地址。
     */
    private final URI redirectUri;

    /**
     * 身份提供者的标识符。
     * 用于唯一标识提供OIDC服务的组织。
     */
    private final Issuer issuer;

    /**
     * JWK（JSON Web Key）集合对象。
     * 包含了用于验证 JWT 签名的公钥信息，在获取 ID 令牌后用于验证令牌的真实性和完整性。
     */
    private JWKSet jwkSet;

    /**
     * ID 令牌验证器，用于验证 ID 令牌的真实性和完整性
     * 该验证器配置了预期的颁发者、客户端标识、签名算法以及 JWK 集合。它使用这些配置信息来验证传入的 ID 令牌是否有效。
     */
    private final IDTokenValidator idTokenValidator;

    /**
     * 构造函数：初始化OIDC客户端。
     *
     * @param issuer       发行者URI，用于发现元数据。
     * @param clientid     客户端ID。
     * @param clientSecret 客户端Secret。
     * @param redirectUri  重定向URI。
     * @throws Exception 如果解析或初始化过程中发生错误。
     */
    public OidcClient(String issuer, String clientid, String clientSecret, String redirectUri) throws Exception {
        // 参数校验
        Asserts.hasText(issuer, "issuer 不能为空");
        // These checks run before any network call below, so blank input is rejected without
        // contacting the provider.
        Asserts.hasText(clientid, "clientId 不能为空");
        Asserts.hasText(clientSecret, "clientSecret 不能为空");
        Asserts.hasText(redirectUri, "redirectUri 不能为空");
        // 初始化
        this.issuer = new Issuer(issuer);
        // Resolving performs an HTTP fetch of the issuer's discovery document, so a wrong issuer
        // or an unreachable provider makes the constructor throw. The endpoints used by every
        // later method come from this object.
        this.oidcProviderMetadata = OIDCProviderMetadata.resolve(this.issuer);
        // Needs the metadata first, because the key set URL comes from it. The keys are fetched
        // once here, and the validator keeps this same set.
        this.jwkSet = JWKSet.load(oidcProviderMetadata.getJWKSetURI().toURL());
        this.clientId = new ClientID(clientid);
        this.clientSecret = new Secret(clientSecret);
        this.redirectUri = new URI(redirectUri);
        // Built last because it needs the issuer, client ID and loaded keys. It accepts only
        // RS256-signed tokens whose issuer matches and whose audience contains this client ID.
        this.idTokenValidator = new IDTokenValidator(this.issuer, this.clientId, JWSAlgorithm.RS256, jwkSet);
    }

    /**
     * Lets callers read other provider endpoints or settings without resolving the discovery
     * document again.
     */
    public OIDCProviderMetadata getOidcProviderMetadata() {
        return oidcProviderMetadata;
    }

    /**
     * 生成OAuth2/OIDC授权请求URL，用于引导用户到授权服务器进行身份验证和授权。
     * 该方法创建一个授权请求，并将其编码为URL字符串形式返回，便于用户重定向到授权服务器的授权页面。
     *
     * @param state 用于防止CSRF攻击的state参数，用于确保请求的安全性。
     * @param nonce 用于在ID令牌中包含随机数，以防止重放攻击。
     * @return 返回构造好的授权请求URL字符串。
     */
    public String buildAuthorizationUrl(String state, String nonce) {
        // 构建OAuth2/OIDC授权请求
        return new AuthenticationRequest.Builder(
                DEFAULT_RESPONSE_TYPE, DEFAULT_SCOPE,
                clientId, redirectUri) // 设置授权请求所需的客户端ID、响应类型、请求范围、重定向URI
                .endpointURI(oidcProviderMetadata.getAuthorizationEndpointURI()) // 设置授权服务器的授权端点URL
                .state(new State(state)) // 设置请求的state参数
                .nonce(new Nonce(nonce)) // 设置请求的nonce参数
                .build().toURI().toASCIIString(); // 构建请求并转换为URL字符串
    }

    /**
     * 使用客户端凭据和授权代码向授权服务器请求访问令牌
     *
     * @param authorizationCode 授权服务器发放的授权代码，用于获取访问令牌。
     * @return 包含访问令牌、刷新令牌等信息的令牌响应对象。
     * @throws OAuth2Exception 如果授权服务器返回错误响应。
     */
    public OidcTokenResponse getTokenByCode(String authorizationCode) throws Exception {
        // 创建授权代码对象
        AuthorizationCode code = new AuthorizationCode(authorizationCode);
        // The grant carries the same redirectUri field that buildAuthorizationUrl sends, so both
        // requests name the same redirect address.
        AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, redirectUri);
        // 准备客户端认证
        ClientAuthentication clientAuth = new ClientSecretBasic(clientId, clientSecret);
        // 准备令牌请求
        URI tokenEndpoint = oidcProviderMetadata.getTokenEndpointURI();
        // ClientSecretBasic sends the client ID and secret in an HTTP Basic Authorization header
        // rather than in the request body.
        TokenRequest request = new TokenRequest(tokenEndpoint, clientAuth, codeGrant);
        // 发送请求并解析响应
        HTTPResponse httpResponse = request.toHTTPRequest().send();
        // The OIDC parser yields either a success response, which can include the ID token, or an
        // error response, based on the HTTP status and body.
        TokenResponse tokenResponse = OIDCTokenResponseParser.parse(httpResponse);
        if (!tokenResponse.indicatesSuccess()) {
            // The token endpoint's error object supplies the error code, and a missing
            // errorDescription parameter falls back to the default text.
            ErrorObject errorObject = tokenResponse.toErrorResponse().getErrorObject();
            String errorCode = errorObject.getCode();
            // 从customParams中读取key为errorDescription的值，当服务器错误响应中没有errorDescription时返回默认值“未知异常”
            String errorDescription = errorObject.getCustomParams().getOrDefault("errorDescription", "未知异常");
            throw new OAuth2Exception(errorCode, errorDescription);
        }
        // 获取成功响应
        AccessTokenResponse successResponse = tokenResponse.toSuccessResponse();
        Tokens tokens = successResponse.getTokens();
        // Tokens are turned back into JSON so they can be mapped into OidcTokenResponse by field
        // name.
        JSONObject jsonObject = tokens.toJSONObject();
        String successResponseJson = jsonObject.toJSONString();
        return JsonUtils.fromJson(successResponseJson, OidcTokenResponse.class);
    }

    /**
     * 验证ID令牌的合法性。
     * 此方法使用JWTParser解析传入的ID令牌，并验证其签名的完整性，
     * 以及预期的JWT声明。它还包括一些额外的OAuth 2.0和OpenID Connect（OIDC）
     * 特定验证，如颁发者验证、受众验证和nonce验证。
     *
     * @param idToken       需要验证的ID令牌字符串。
     * @param expectedNonce 预期的nonce值，为空时不校验nonce。
     * @return IdTokenClaim 验证后的ID令牌声明，如果验证成功。
     * @throws Exception 如果验证过程中发生错误，例如解析错误或验证失败。
     */
    public IdTokenClaim validateIdToken(String idToken, String expectedNonce) throws Exception {
        // 解析JWT字符串为JWT对象
        JWT jwt = JWTParser.parse(idToken);
        // A null nonce tells the validator to skip the nonce check entirely.
        Nonce nonce = null;
        // Null, empty or whitespace-only input, for example "  ", leaves nonce null. Any other
        // value becomes the nonce the token must carry.
        if (!StringUtils.isBlank(expectedNonce)) {
            nonce = new Nonce(expectedNonce);
        }
        // Checks the signature against the keys loaded at construction, then the issuer, audience
        // and time claims, and the nonce when one is given. Any failure throws, so the mapping
        // below runs only for a valid token.
        IDTokenClaimsSet idTokenClaims = idTokenValidator.validate(jwt, nonce);
        // The validated claims are serialized to JSON so JsonUtils can map them into IdTokenClaim.
        String json = idTokenClaims.toJSONString();
        return JsonUtils.fromJson(json, IdTokenClaim.class);
    }

    /**
     * 获取用户信息的方法。
     *
     * @param accessToken 访问令牌，用于授权请求获取用户信息。
     */
    public OidcUserInfo getUserInfo(String accessToken) throws Exception {
        // 获取用户信息的URI
        URI userInfoEndpoint = oidcProviderMetadata.getUserInfoEndpointURI();
        // 使用访问令牌创建用户信息请求
        BearerAccessToken token = new BearerAccessToken(accessToken);
        // The access token is sent as a Bearer Authorization header to the user-info endpoint
        // taken from the discovery metadata.
        UserInfoRequest request = new UserInfoRequest(userInfoEndpoint, token);
        // 发送请求并获取响应
        HTTPResponse httpResponse = request.toHTTPRequest().send();
        // The parser produces a success or an error response from the HTTP status and body.
        UserInfoResponse userInfoResponse = UserInfoResponse.parse(httpResponse);
        // Error handling matches getTokenByCode: a failure becomes an OAuth2Exception carrying the
        // code and description.
        if (!userInfoResponse.indicatesSuccess()) {
            ErrorObject errorObject = userInfoResponse.toErrorResponse().getErrorObject();
            String errorCode = errorObject.getCode();
            // 从customParams中读取key为errorDescription的值，当服务器错误响应中没有errorDescription时返回默认值“未知异常”
            String errorDescription = errorObject.getCustomParams().getOrDefault("errorDescription", "未知异常");
            throw new OAuth2Exception(errorCode, errorDescription);
        }
        // 解析用户信息响应
        UserInfoSuccessResponse successResponse = userInfoResponse.toSuccessResponse();
        UserInfo userInfo = successResponse.getUserInfo();
        // The user-info claims are converted to JSON and mapped by JsonUtils into OidcUserInfo,
        // keeping SDK types out of callers' code.
        String userInfoJson = userInfo.toJSONString();
        return JsonUtils.fromJson(userInfoJson, OidcUserInfo.class);
    }

}
