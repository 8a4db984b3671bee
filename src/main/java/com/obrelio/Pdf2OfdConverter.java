/*
 * Converts a PDF into an OFD file by rendering each page with PDFBox at 150 DPI, saving it as a
 * PNG in a temporary directory, and placing that image over the whole of a same-sized OFD page.
 * Pages are handled strictly in order, one image per page. The process ends with status 1 on bad
 * arguments, 2 on a missing input file, 3 on any failure or empty output, and is halted with 0 on
 * success.
 */
package com.obrelio;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.element.Img;
import org.ofdrw.layout.element.Position;

/**
 * PDF 转 OFD 转换器
 * 使用 Apache PDFBox 将 PDF 页面渲染为图片后写入 OFD 文档
 */
public class Pdf2OfdConverter {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("用法: java -jar pdf2ofd.jar <input.pdf> <output.ofd>");
            System.err.println("  input.pdf  - 输入的 PDF 文件路径");
            System.err.println("  output.ofd - 输出的 OFD 文件路径");
            System.exit(1);
        }

        String inputPath = args[0];
        String outputPath = args[1];

        File inputFile = new File(inputPath);
        // Only existence is checked here; any other problem opening the file surfaces from
        // PDDocument.load and ends in the catch with status 3.
        if (!inputFile.exists()) {
            System.err.println("错误: 输入文件不存在 - " + inputPath);
            System.exit(2);
        }

        try {
            System.out.println("开始转换: " + inputPath);
            System.out.println("输出文件: " + outputPath);
            
            // 确保输出目录存在
            Path output = Paths.get(outputPath);
            File outputFile = new File(outputPath);
            File parentDir = outputFile.getParentFile();
            
            // getParentFile is null for a bare file name such as out.ofd, which then goes in the
            // working directory with nothing to create.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // 创建临时目录用于存储渲染的图片
            File tempDir = new File(System.getProperty("java.io.tmpdir"), "pdf2ofd_" + System.currentTimeMillis());
            tempDir.mkdirs();
            // On a failed run System.exit deletes the images and then this directory, as
            // deleteOnExit deletes in the reverse order of registration.
            tempDir.deleteOnExit();
            
            // 加载 PDF 文档
            PDDocument pdfDoc = PDDocument.load(inputFile);
            PDFRenderer renderer = new PDFRenderer(pdfDoc);
            // With zero pages the loop adds nothing, and the outcome then rests on the output size
            // check at the end.
            int pageCount = pdfDoc.getNumberOfPages();

            System.out.println("PDF 页数: " + pageCount);

            // 创建 OFD 文档
            try (OFDDoc ofdDoc = new OFDDoc(output)) {
                for (int i = 0; i < pageCount; i++) {
                    System.out.println("处理第 " + (i + 1) + " 页...");
                    
                    // 渲染 PDF 页面为 BufferedImage
                    BufferedImage image = renderer.renderImageWithDPI(i, 150); // 150 DPI
                    
                    // 保存为临时图片文件
                    File tempImage = new File(tempDir, "page_" + i + ".png");
                    tempImage.deleteOnExit();
                    ImageIO.write(image, "PNG", tempImage);
                    
                    // 计算页面尺寸（毫米）
                    double widthMM = image.getWidth() * 25.4 / 150.0;
                    double heightMM = image.getHeight() * 25.4 / 150.0;

                    // 创建 OFD 页面
                    VirtualPage vPage = new VirtualPage(widthMM, heightMM);
                    
                    // 添加图片到页面
                    Img img = new Img(image.getWidth(), image.getHeight(), tempImage.toPath());
                    // The image is placed absolutely at the origin with the page's own size, so it
                    // covers the whole page.
                    img.setPosition(Position.Absolute);
                    img.setX(0.0);
                    img.setY(0.0);
                    img.setWidth(widthMM);
                    img.setHeight(heightMM);
                    vPage.add(img);

                    // 添加页面到文档
                    ofdDoc.addVPage(vPage);
                }
            }
            
            // 关闭 PDF
            pdfDoc.close();
            
            // 清理临时文件
            File[] tempFiles = tempDir.listFiles();
            // listFiles returns null if the directory is missing or cannot be read, so the loop is
            // skipped.
            if (tempFiles != null) {
                for (File f : tempFiles) {
                    f.delete();
                }
            }
            // The OFD document is already closed here, so each page's image file stays in place
            // for as long as the document is open.
            tempDir.delete();

            if (outputFile.exists() && outputFile.length() > 0) {
                System.out.println("转换成功! 文件大小: " + outputFile.length() + " 字节");
                // 强制结束进程
                Runtime.getRuntime().halt(0);
            } else {
                System.err.println("转换失败: 输出文件未生成");
                System.exit(3);
            }

        } catch (Exception e) {
            System.err.println("转换失败: " + e.getClass().getName() + " - " + e.getMessage());
            e.printStackTrace();
            System.exit(3);
        }
    }
}
