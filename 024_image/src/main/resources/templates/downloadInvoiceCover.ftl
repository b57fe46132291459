<#ftl output_format="XML">
<#setting number_format="0.##">
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
<style>
body { font-family: SimHei, "AR PL SungtiL GB"; font-size: 12px; }
table { width: 100%; border-collapse: collapse; }
td, th { border: 1px solid #000; padding: 2px; height: 16px; }
</style>
</head>
<body>
<#assign n = 0>
<#list bill.pageTicketList as page>
<div<#if !page?is_first> style="page-break-before: always"</#if>>
<#if page?is_first>
<h3>发票清单</h3>
<p><img src="data:image/png;base64,${bill.imageBase64}" height="40"/><br/>${bill.serialNumber!}</p>
<p>单据号：${bill.billCode!}　流水号：${bill.serialNumber!}　购方：${bill.purchaserName!}（${bill.purchaserNo!}）<br/>
扫描人：${bill.scanUserName!}　扫描时间：${bill.scanTime!}　张数：${bill.count!}</p>
</#if>
<table>
<tr><th>序号</th><th>发票类型</th><th>发票代码</th><th>发票号码</th><th>开票日期</th><th>不含税金额</th><th>税额</th><th>含税金额</th></tr>
<#list page as t>
<#if t?has_content><#assign n = n + 1></#if>
<tr><td><#if t?has_content>${n}</#if></td><td>${t.invoice_type_desc!}</td><td>${t.invoice_code!}</td><td>${t.invoice_no!}</td><td>${t.paper_drew_date!}</td><td>${t.amount_without_tax!}</td><td>${t.tax_amount!}</td><td>${t.amount_with_tax!}</td></tr>
</#list>
</table>
<p>第${page?counter}页 共${bill.pageCount}页</p>
</div>
</#list>
</body>
</html>
