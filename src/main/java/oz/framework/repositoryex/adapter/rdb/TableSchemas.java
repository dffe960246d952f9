package oz.framework.repositoryex.adapter.rdb;

/**
 * 数据库表
 */
public interface TableSchemas
{

    /**
     * table system: 数据库版本
     */
    String[] SYSTEM_TABLE           = { "oz_system", "version", "VARCHAR(127)" };

    /**
     * table _item: _资源基本资料表
     * <p>
     * _资源名称，所属目录（行ID），_资源属性描述，所属用户（行ID），详细资料等
     * </p>
     */
    String[]       ITEM_TABLE                      = { "oz_item", "id", "INT", "p_id", "INT", "name", "VARCHAR(127)", "full_path", "VARCHAR(255)",
            "description", "VARCHAR(255)", "update_time", "DATE", "org", "INT", "u_id", "INT", "item_type", "INT", "is_chked_out", "INT", "chkout_folder",
            "VARCHAR(255)", "chkout_uid", "INT", "version", "INT", "chkout_cmt", "VARCHAR(1000)"          };

    /**
     * table history: 资源的历史信息表
     */
    String[]       ITEM_HISTORY_TABLE              = { "oz_item_history", "id", "INT", "version", "INT", "chkin_user_name", "VARCHAR(63)", "chkin_time",
            "DATE", "chkin_folder", "VARCHAR(255)"                  };

    /**
     * table item_history_ex:资源的扩展历史信息表
     * 比ITEM_HISTORY多了chkin_cmt和reserved字段
     */
    String[]       ITEM_HISTORY_EX_TABLE           = { "oz_item_history_ex", "id", "INT", "version", "INT", "chkin_user_name", "VARCHAR(63)",
            "chkin_time", "DATE", "chkin_folder", "VARCHAR(255)", "chkin_cmt", "VARCHAR(1000)", "reserved",
            "VARCHAR(1000)"                                         };

    /**
     * table category:资源的种类表
     */
    String[]       CATEGORY_TABLE                  = { "oz_category", "id", "INT", "p_id", "INT", "name", "VARCHAR(127)", "full_path", "VARCHAR(255)",
            "description", "VARCHAR(255)", "update_time", "DATE", "org", "INT", "u_id", "INT", "lft", "INT", "rgt",
            "INT"                                                  };

    /**
     * table user:用户信息表
     * <p>
     * <li>name:用户名称
     * <li>description:用户描述信息
     * <li>passwd:密码
     * </p>
     */
    String[]       USER_TABLE                      = { "oz_user", "id", "INT", "p_id", "INT", "name", "VARCHAR(63)", "full_path", "VARCHAR(255)",
            "description", "VARCHAR(255)", "update_time", "DATE", "org", "INT", "passwd", "VARCHAR(31)", "user_session", "INT", "is_logged_in", "INT",
            "login_ip", "VARCHAR(16)", "login_enabled", "INT", "last_login_time", "DATE", "allow_ip",
            "VARCHAR(255)", "admin_id", "INT"                       };

    /**
     * table group:组信息表
     * <p>
     * 组Id，组名称，组资料说明，及组管理者的用户Id等资料
     * </p>
     */
    String[]       GROUP_TABLE                     = { "oz_group", "id", "INT", "p_id", "INT", "name", "VARCHAR(127)", "full_path", "VARCHAR(255)",
            "description", "VARCHAR(255)", "update_time", "DATE", "org", "INT", "u_id", "INT", "lft", "INT", "rgt", "INT" };

    /**
     * table permission:权限信息表
     */
    String[]       PERMISSION_TABLE                = { "oz_perm", "executer_id", "INT", "object_id", "INT", "mask1", "INT", "mask2", "INT", "mask3", "INT",
            "mask4", "INT", "mask5", "INT"                          };

    /**
     * 对User,group,_资源等操作的历史资料
     */
    String[]       USER_HISTORY_TABLE              = { "oz_user_history", "create_date", "DATE", "task_category", "INT", "task_content", "VARCHAR(1000)",
            "ip", "VARCHAR(255)", "user_id", "VARCHAR(255)"         };
}
