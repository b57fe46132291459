/*
 * Lists page identifiers as nested interfaces, each with a static code() for the page key and a
 * static name() for its Chinese title, which repeats the interface Javadoc. Every code is the
 * interface name with the first letter lowercased; for example, ReUpload gives reUpload. Calls
 * must go through the qualified interface, as in PageMeta.Scan.code(), because static interface
 * methods are not inherited. No code here repeats a FormMeta code.
 */
package com.calnelor.elephant.metadata;

/**
 * A stateless holder: nothing is instantiated, and the nested interfaces have no abstract methods,
 * so they serve only as named constant groups.
 */
public class PageMeta {

    /**
     * 个人单证池
     */
    public interface PersonTicket {
        static String code() {
            return "personTicket";
        }

        static String name() {
            return "个人单证池";
        }
    }

    /**
     * 影像采集
     */
    public interface Scan {
        static String code() {
            return "scan";
        }

        static String name() {
            return "影像采集";
        }
    }

    /**
     * 我的标签
     */
    public interface Label {
        static String code() {
            return "label";
        }

        static String name() {
            return "我的标签";
        }
    }

    /**
     * 单证签收
     */
    public interface DocumentSign {
        static String code() {
            return "documentSign";
        }

        static String name() {
            return "单证签收";
        }
    }

    /**
     * 识别规则
     */
    public interface DiscernRule {
        /**
         * Has the same label as FormMeta.ConfigDataMapping but a different code, so a lookup by
         * name alone is ambiguous across the two holders.
         */
        static String code() {
            return "discernRule";
        }

        static String name() {
            return "识别规则";
        }
    }

    /**
     * 物流待寄送
     */
    public interface Logistics {
        static String code() {
            return "logistics";
        }

        static String name() {
            return "物流待寄送";
        }
    }

    /**
     * 待挂接影像池
     */
    public interface PublicTicket {
        /**
         * The code reads publicTicket but the title is 待挂接影像池. The page titled 公共单证池 is
         * CompanyTicket, so pick entries by the code value, not by the words it contains.
         */
        static String code() {
            return "publicTicket";
        }

        static String name() {
            return "待挂接影像池";
        }
    }

    /**
     * 待挂接单证池
     */
    public interface HookTicketPool {
        /**
         * Differs from PublicTicket only in the pool word of its title (单证池 versus 影像池) and has
         * its own code, hookTicketPool.
         */
        static String code() {
            return "hookTicketPool";
        }

        static String name() {
            return "待挂接单证池";
        }
    }

    /**
     * 系统配置
     */
    public interface ConfigSettings {
        static String code() {
            return "configSettings";
        }

        static String name() {
            return "系统配置";
        }
    }


    /**
     * 预付款
     */
    public interface AdvancePayment {
        static String code() {
            return "advancePayment";
        }

        static String name() {
            return "预付款";
        }
    }

    /**
     * 数据字典
     */
    public interface ConfigDictionary {
        static String code() {
            return "configDictionary";
        }

        static String name() {
            return "数据字典";
        }
    }

    /**
     * 第三方文件影像
     */
    public interface ReceiveFiles {
        static String code() {
            return "receiveFiles";
        }

        static String name() {
            return "第三方文件影像";
        }
    }

    /**
     * 影像管理
     */
    public interface ScanManage {
        static String code() {
            return "scanManage";
        }

        static String name() {
            return "影像管理";
        }
    }

    /**
     * 公共单证池
     */
    public interface CompanyTicket {
        static String code() {
            return "companyTicket";
        }

        static String name() {
            return "公共单证池";
        }
    }

    /**
     * 影像采集小组
     */
    public interface ScanGroup {
        /**
         * The title extends Scan's 影像采集 with 小组, yet the two are separate pages with distinct
         * codes.
         */
        static String code() {
            return "scanGroup";
        }

        static String name() {
            return "影像采集小组";
        }
    }

    /**
     * 电票源文件
     */
    public interface ElectricTicketFile {
        static String code() {
            return "electricTicketFile";
        }

        static String name() {
            return "电票源文件";
        }
    }

    /**
     * 封面设置
     */
    public interface ArchivesCover {
        static String code() {
            return "archivesCover";
        }

        static String name() {
            return "封面设置";
        }
    }

    /**
     * 影像校验
     */
    public interface ScanCheck {
        static String code() {
            return "scanCheck";
        }

        static String name() {
            return "影像校验";
        }
    }

    /**
     * 退回代办
     */
    public interface BackTicket {
        static String code() {
            return "backTicket";
        }

        static String name() {
            return "退回代办";
        }
    }

    /**
     * 重新推送
     */
    public interface ReUpload {
        /**
         * The inner capital follows the camel-case rule, so the key is reUpload; a String.equals
         * check against reupload would fail.
         */
        static String code() {
            return "reUpload";
        }

        static String name() {
            return "重新推送";
        }
    }

    /**
     * 进项应付运维
     */
    public interface DevOps {
        static String code() {
            return "devOps";
        }

        static String name() {
            return "进项应付运维";
        }
    }

    /**
     * 影像池
     */
    public interface AllTicket {
        /**
         * The title 影像池 is a substring of PublicTicket's 待挂接影像池; only the distinct codes allTicket
         * and publicTicket keep the two apart.
         */
        static String code() {
            return "allTicket";
        }

        static String name() {
            return "影像池";
        }
    }

}
