package chat.aster.app;

/**
 * 生成的构建配置文件，包含项目特定变量。
 */
public final class BuildConfig {
  /** 用于指示这是应用程序的调试版本还是生产版本 */
  public static final boolean DEBUG = false;
  /** 应用程序 id */
  public static final String APPLICATION_ID = "chat.aster.app";
  /** 构建类型 */
  public static final String BUILD_TYPE = "prod";
  /** 构建的版本代码 */
  public static final int VERSION_CODE = 122;
  /** 构建的版本名称 */
  public static final String VERSION_NAME = "0.2.127";
  public static final boolean ASTERNET_DIAG = false;
}
