/*
 * Holds the reply to a subcategory or category search request. It has a success flag, a benchmark
 * list, paging data and a list of SubCategory rows. Each SubCategory may carry one FilesBean and
 * has a type that can be compared with its three String constants. The classes mirror
 * SOPCategoryResponse but are separate types, and two fields differ in type. Everything is a plain
 * holder with no validation.
 */
package com.miraria.globalmessenger.client.fire119.sop119;

import java.util.List;

public class SOPSubCategoryResponse {

    /**
     * Defaults to false when never set.
     */
    private boolean success;
    private List<String> benchmark;
    /**
     * May be null when no paging data was set.
     */
    private AttrBean attr;

    public AttrBean getAttr() {
        return attr;
    }

    public List<String> getBenchmark() {
        return benchmark;
    }

    /**
     * Reads the rows field declared further down. The accessor names do not follow the field name.
     */
    public List<SubCategory> getSubCategory() {
        return rows;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setAttr(AttrBean attr) {
        this.attr = attr;
    }

    public void setBenchmark(List<String> benchmark) {
        this.benchmark = benchmark;
    }

    /**
     * Stores the list as given, null included.
     */
    public void setSubCategory(List<SubCategory> rows) {
        this.rows = rows;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Declared after the accessors that use it, which Java allows for fields.
     */
    private List<SubCategory> rows;

    /**
     * Same fields as SOPCategoryResponse.AttrBean, but a separate class, so instances of one
     * cannot be assigned to the other. Each int reads 0 when never set.
     */
    public static class AttrBean {
        private int curpage;
        private int limit;
        private int maxpage;
        private int page;
        private int total;
        private int virtual_no;

        public int getCurpage() {
            return curpage;
        }

        public int getLimit() {
            return limit;
        }

        public int getMaxpage() {
            return maxpage;
        }

        public int getPage() {
            return page;
        }

        public int getTotal() {
            return total;
        }

        public int getVirtual_no() {
            return virtual_no;
        }

        public void setCurpage(int curpage) {
            this.curpage = curpage;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void setMaxpage(int maxpage) {
            this.maxpage = maxpage;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public void setVirtual_no(int virtual_no) {
            this.virtual_no = virtual_no;
        }
    }

    /**
     * A child entry under a parent category. Its type tells whether it is a folder, a file or a
     * link, using the constants below.
     */
    public static class SubCategory {
        /**
         * Reference values for type; nothing in this class checks type against them. Compare with
         * equals, since == tests String identity.
         */
        public static final String TYPE_FOLDER = "folder";
        public static final String TYPE_FILE = "file";
        public static final String TYPE_URL = "url";

        private String cn;
        private String creator;
        private String date;
        private String del_flg;
        private String enable;
        /**
         * Object here, String in SOPCategoryResponse.Category.file_no. Callers must check the
         * runtime type.
         */
        private Object file_no;
        /**
         * At most one attached file per entry.
         */
        private FilesBean files;
        /**
         * A primitive boolean, false when never set.
         */
        private boolean have_child;
        private String id;
        private String last_modify;
        private String level;
        private String name;
        /**
         * Untyped; cast only after checking the runtime type.
         */
        private Object order;
        private String type;
        private String ucn;
        /**
         * String here but Object in SOPCategoryResponse.Category. Values moved between the two
         * types need conversion.
         */
        private String upcate;
        private String userno;

        public String getCn() {
            return cn;
        }

        public String getCreator() {
            return creator;
        }

        public String getDate() {
            return date;
        }

        public String getDel_flg() {
            return del_flg;
        }

        public String getEnable() {
            return enable;
        }

        /**
         * Returns an Object; the caller decides how to read it.
         */
        public Object getFile_no() {
            return file_no;
        }

        public FilesBean getFiles() {
            return files;
        }

        public String getId() {
            return id;
        }

        public String getLast_modify() {
            return last_modify;
        }

        public String getLevel() {
            return level;
        }

        public String getName() {
            return name;
        }

        public Object getOrder() {
            return order;
        }

        /**
         * Match the result against TYPE_FOLDER, TYPE_FILE or TYPE_URL with equals. A null type
         * matches none of them.
         */
        public String getType() {
            return type;
        }

        public String getUcn() {
            return ucn;
        }

        public String getUpcate() {
            return upcate;
        }

        public String getUserno() {
            return userno;
        }

        /**
         * Bean naming for the boolean have_child produces isHave_child.
         */
        public boolean isHave_child() {
            return have_child;
        }

        public void setCn(String cn) {
            this.cn = cn;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDel_flg(String del_flg) {
            this.del_flg = del_flg;
        }

        public void setEnable(String enable) {
            this.enable = enable;
        }

        public void setFile_no(Object file_no) {
            this.file_no = file_no;
        }

        public void setFiles(FilesBean files) {
            this.files = files;
        }

        public void setHave_child(boolean have_child) {
            this.have_child = have_child;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setLast_modify(String last_modify) {
            this.last_modify = last_modify;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOrder(Object order) {
            this.order = order;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUcn(String ucn) {
            this.ucn = ucn;
        }

        public void setUpcate(String upcate) {
            this.upcate = upcate;
        }

        public void setUserno(String userno) {
            this.userno = userno;
        }

        /**
         * File metadata for a subcategory. It is separate from
         * SOPCategoryResponse.Category.FilesBean despite identical fields.
         */
        public static class FilesBean {
            private String caseq;
            private String cn;
            private String download;
            private String ext_map;
            private String file_dir;
            /**
             * file_size is an int and filesize a String. They are stored independently, and
             * nothing keeps them in step.
             */
            private int file_size;
            private String filename;
            private String filesize;
            private String id;
            /**
             * The is_ flags are primitives and read false when never set.
             */
            private boolean is_office;
            private boolean is_photo;
            private boolean is_review;
            /**
             * Stored as given; no checksum is computed or checked here.
             */
            private String md5;
            private String orgname;
            /**
             * Like remote_server below, a primitive that defaults to false.
             */
            private boolean remote_file_exist;
            private boolean remote_server;

            public String getCaseq() {
                return caseq;
            }

            public String getCn() {
                return cn;
            }

            public String getDownload() {
                return download;
            }

            public String getExt_map() {
                return ext_map;
            }

            public String getFile_dir() {
                return file_dir;
            }

            public int getFile_size() {
                return file_size;
            }

            public String getFilename() {
                return filename;
            }

            public String getFilesize() {
                return filesize;
            }

            public String getId() {
                return id;
            }

            public String getMd5() {
                return md5;
            }

            public String getOrgname() {
                return orgname;
            }

            public boolean isIs_office() {
                return is_office;
            }

            public boolean isIs_photo() {
                return is_photo;
            }

            public boolean isIs_review() {
                return is_review;
            }

            public boolean isRemote_file_exist() {
                return remote_file_exist;
            }

            public boolean isRemote_server() {
                return remote_server;
            }

            public void setCaseq(String caseq) {
                this.caseq = caseq;
            }

            public void setCn(String cn) {
                this.cn = cn;
            }

            public void setDownload(String download) {
                this.download = download;
            }

            public void setExt_map(String ext_map) {
                this.ext_map = ext_map;
            }

            public void setFile_dir(String file_dir) {
                this.file_dir = file_dir;
            }

            public void setFile_size(int file_size) {
                this.file_size = file_size;
            }

            public void setFilename(String filename) {
                this.filename = filename;
            }

            public void setFilesize(String filesize) {
                this.filesize = filesize;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setIs_office(boolean is_office) {
                this.is_office = is_office;
            }

            public void setIs_photo(boolean is_photo) {
                this.is_photo = is_photo;
            }

            public void setIs_review(boolean is_review) {
                this.is_review = is_review;
            }

            public void setMd5(String md5) {
                this.md5 = md5;
            }

            public void setOrgname(String orgname) {
                this.orgname = orgname;
            }

            public void setRemote_file_exist(boolean remote_file_exist) {
                this.remote_file_exist = remote_file_exist;
            }

            /**
             * A plain setter; this class derives no other field from it.
             */
            public void setRemote_server(boolean remote_server) {
                this.remote_server = remote_server;
            }
        }
    }
}
