/*
 * Submit and back operations on non-voucher volumes, taking id lists and returning strings.
 */
package com.calnelor.elephant.archives.core.facade.application.volume;

import java.util.List;

/**
 * 非凭证类档案操作
 */
public interface UnVoucherVolumeFacade {

    String unVoucherVolumeSubmit(List<Long> ids);

    String unVoucherVolumeBack(List<Long> ids);
}
