/*
 * Fills a read-only preview card for a tax person before data binding. beforeBindData fetches
 * three related records through TaxFileServiceHelper: the tax person, the employment and the tax
 * file. When a tax person exists, setFieldValue writes the portrait, nationality flag, gender icon
 * and text labels. setStatusImg then renders the tax file status as an icon plus coloured text.
 * Labels are filled only for non-empty values, and the country and gender images are hidden when
 * no value applies.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.tax.TaxFileServiceHelper;

public class TaxPersonFilePreviewPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Control keys for the status image, the not-entered hint label and the progress bar.
     */
    private static final String IMAGEAP = "imageap";
    private static final String LBL_NON_INSERT = "noninsertlbl";
    private static final String KEY_PROGRESSBAR = "progressbarap";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this::beforeBindData);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Every progress poll reports a fixed 50, which matches the percent set during binding.
        progressEvent.setProgress(50);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        progressBar.setPercent(50);
        // Each record is looked up by entity name through the current view. Only a null tax person
        // skips all filling; a null employment record only skips the employment labels.
        DynamicObject taxPersonDyobj = TaxFileServiceHelper.getRelateDyObj(getView(), "itc_taxperson");
        DynamicObject employmentDyobj = TaxFileServiceHelper.getRelateDyObj(getView(), "itc_employment");
        DynamicObject taxFileDyobj = TaxFileServiceHelper.getRelateDyObj(getView(), "itc_taxfile");
        if (null != taxPersonDyobj) {
            setFieldValue(taxPersonDyobj, taxFileDyobj, employmentDyobj);
            // The status comes from the tax file record, not from the tax person.
            setStatusImg(taxFileDyobj.getString("status"));
        }
    }


    private void setStatusImg(String status) {
        Image image = this.getControl(IMAGEAP);
        // Codes A and C also show the panelicon container. Codes D and E change the image and text
        // but leave the container's visibility as it was. A null status hides the container, and
        // any other code changes nothing.
        if (null != status) {
            switch (status) {
                case "A"://待生效
                    this.getView().setVisible(Boolean.TRUE, new String[]{"panelicon"});
                    image.setUrl("/icons/pc/other/hr_dsx_24_24.png");
                    updateImgTxtMetaData("#55A0F5", ResManager.loadKDString("待生效", "TaxPersonFilePreviewPlugin_0", "sit-itc-formplugin", new Object[0]));
                    break;
                case "C"://已生效
                    this.getView().setVisible(Boolean.TRUE, new String[]{"panelicon"});
                    image.setUrl("/icons/pc/other/hr_yrz_24_24.png");
                    updateImgTxtMetaData("#26B175", ResManager.loadKDString("已生效", "TaxPersonFilePreviewPlugin_1", "sit-itc-formplugin", new Object[0]));
                    break;
                case "D"://已失效
                    image.setUrl("/icons/pc/state/pc_icon_zz.png");
                    updateImgTxtMetaData("#FC6C6A", ResManager.loadKDString("已失效", "TaxPersonFilePreviewPlugin_2", "sit-itc-formplugin", new Object[0]));
                    break;
                case "E"://已废弃
                    image.setUrl("/icons/pc/state/hr_delete_24_24.png");
                    updateImgTxtMetaData("#868686", ResManager.loadKDString("已废弃", "TaxPersonFilePreviewPlugin_3", "sit-itc-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"panelicon"});
        }
    }

    private void updateImgTxtMetaData(String foreColor, String content) {
        // The imagetxt label metadata is rebuilt with a 14-point font, the given colour and
        // localized text, then pushed to the view, so colour and text change together.
        LabelAp imgLabel = new HRLabelAp.Builder("imagetxt").setFontSize(14).build();
        imgLabel.setForeColor(foreColor);
        imgLabel.setName(new LocaleString(content));
        this.getView().updateControlMetadata(imgLabel.getKey(), imgLabel.createControl());
    }

    private void setFieldValue(DynamicObject taxPersonDyObj, DynamicObject taxFileDyObj, DynamicObject employmentDyObj) {
        if (null != taxPersonDyObj) {
            IFormView formView = this.getView();
            // The portrait, nationality, gender, name and number come from the tax person, while
            // the org, tax region, declare status and tax unit come from the tax file.
            setPortrait(taxPersonDyObj.getString("emphead"));
            setCountry(taxPersonDyObj.getString("nationality.id"), formView);
            setGender(taxPersonDyObj.getString("gender"), formView);
            setLabelValue("name", taxPersonDyObj.getString("name"), formView);
            setLabelValue("empnumber", taxPersonDyObj.getString("number"), formView);
            setLabelValue("adminorg", taxFileDyObj.getString("org.name"), formView);
            setLabelValue("taxmanrgn", taxFileDyObj.getString("taxregion.name"), formView);
            if (null != employmentDyObj) {
                // Person status 1 shows the normal text and anything else shows the abnormal text;
                // a taxpayer type number of 1010_S shows resident and anything else shows
                // non-resident.
                setLabelValue("personstatus", HRStringUtils.equals(employmentDyObj.getString("personstatus"), "1") ? ResManager.loadKDString("正常", "TaxPersonFilePreviewPlugin_4", "sit-itc-formplugin", new Object[0]) : ResManager.loadKDString("非正常", "TaxPersonFilePreviewPlugin_5", "sit-itc-formplugin", new Object[0]), formView);
                setLabelValue("taxpayertype", HRStringUtils.equals(employmentDyObj.getString("taxpayertype.number"), "1010_S") ? ResManager.loadKDString("居民", "TaxPersonFilePreviewPlugin_6", "sit-itc-formplugin", new Object[0]) : ResManager.loadKDString("非居民", "TaxPersonFilePreviewPlugin_7", "sit-itc-formplugin", new Object[0]), formView);
            }
            // An empty declare status leaves the label untouched; 0 shows not submitted and any
            // other value shows submitted.
            if (!HRStringUtils.isEmpty(taxFileDyObj.getString("declarestatus"))) {
                setLabelValue("declarestatus", HRStringUtils.equals(taxFileDyObj.getString("declarestatus"), "0") ? ResManager.loadKDString("未报送", "TaxPersonFilePreviewPlugin_8", "sit-itc-formplugin", new Object[0]) : ResManager.loadKDString("已报送", "TaxPersonFilePreviewPlugin_9", "sit-itc-formplugin", new Object[0]), formView);
            }
            setLabelValue("taxunit", taxFileDyObj.getString("taxunit.name"), formView);
        }
    }

    private void setTaxField(String field, Object fieldKey, IFormView formView) {
        // Writes the value to the model field, then shows the noninsertlbl hint only when the
        // value is null; any non-null object hides it.
        this.getModel().setValue(field, fieldKey);
        if (null != fieldKey) {
            formView.setVisible(Boolean.FALSE, new String[]{LBL_NON_INSERT});
        } else {
            formView.setVisible(Boolean.TRUE, new String[]{LBL_NON_INSERT});
        }
    }

    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        Label label = this.getControl(fieldKey);
        // An empty value changes neither the text nor the visibility, so the label keeps whatever
        // it showed before.
        if (!HRStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, new String[]{fieldKey});
        }
    }

    private void setPortrait(String portraitUrl) {
        Image portrait = this.getControl("emphead");
        // Stored paths are expanded to full URLs through HRImageUrlUtil, and a missing portrait
        // falls back to a default placeholder image.
        if (!HRStringUtils.isEmpty(portraitUrl)) {
            portrait.setUrl(HRImageUrlUtil.getImageFullUrl(portraitUrl));
        } else {
            portrait.setUrl(HRImageUrlUtil.getImageFullUrl("/images/pc/emotion/default_person_82_82.png"));
        }
    }

    private void setCountry(String nationalityId, IFormView formView) {
        // 国籍
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("hbss_nationality");
        // Only the logo column of the nationality record is queried; a missing record or an empty
        // logo hides the country image.
        QFilter qFilter = new QFilter("id", "=", nationalityId);
        DynamicObject countryDyobj = dataServiceHelper.queryOne("logo", new QFilter[]{qFilter});
        if (null != countryDyobj) {
            Image countryImg = this.getControl("country");
            if (HRStringUtils.isEmpty(countryDyobj.getString("logo"))) {
                formView.setVisible(Boolean.FALSE, new String[]{"country"});
            } else {
                countryImg.setUrl(HRImageUrlUtil.getImageFullUrl(countryDyobj.getString("logo")));
                formView.setVisible(Boolean.TRUE, new String[]{"country"});
            }
        } else {
            formView.setVisible(Boolean.FALSE, new String[]{"country"});
        }
    }

    private void setGender(String gender, IFormView formView) {
        Image genderImg = this.getControl("gender");
        // Codes 1 and 2 pick an icon and show the control; any other code or a null gender hides
        // it.
        if (null != gender) {
            switch (gender) {
                case "1"://男
                    genderImg.setUrl("/icons/pc/label/male.png");
                    formView.setVisible(Boolean.TRUE, new String[]{"gender"});
                    break;
                case "2"://女
                    genderImg.setUrl("/icons/pc/label/female_16_16.png");
                    formView.setVisible(Boolean.TRUE, new String[]{"gender"});
                    break;
                default:
                    formView.setVisible(Boolean.FALSE, new String[]{"gender"});
            }
        } else {
            formView.setVisible(Boolean.FALSE, new String[]{"gender"});
        }
    }

}
